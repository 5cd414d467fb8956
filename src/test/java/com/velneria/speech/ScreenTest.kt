package com.velneria.speech

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.rules.RuleChain
import java.io.File

/** A test through the screen: the phone is set up, then Speech starts with MainActivity. */
abstract class ScreenTest(encoder: Boolean = false) {
    protected val phone = Phone(encoder)
    protected val screen = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(screen)

    protected val model get() = (phone.app as SpeechApplication).model

    protected fun click(text: String) = screen.onNodeWithText(text).performScrollTo().performClick()

    /** Replaces the draft with text, as typed into the field. */
    protected fun type(text: String) {
        // Cleared first, since performTextInput adds to any text already in the field.
        screen.onNodeWithText("Text to speak").performTextClearance()
        screen.onNodeWithText("Text to speak").performTextInput(text)
    }

    /** Taps button and answers the picker it opens with file. */
    protected fun pick(button: String, file: File) {
        click(button)
        phone.answer(screen.activity, Uri.fromFile(file))
        // Preloading is awaited too, as a model may still load after busy clears.
        phone.settle(screen) { !model.busy && !model.preloading }
    }
}
