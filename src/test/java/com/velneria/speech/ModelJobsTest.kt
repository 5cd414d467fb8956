package com.velneria.speech

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velneria.speech.stubs.NanoPacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The model jobs, run through the screen with the stand-in Nano packs. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ModelJobsTest {
    private val phone = Phone()
    private val screen = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(screen)

    private val model get() = (phone.app as SpeechApplication).model

    private fun click(text: String) = screen.onNodeWithText(text).performScrollTo().performClick()

    private fun importPack(id: String) {
        phone.settle(screen) { !model.busy }
        click("Import model")
        phone.answer(screen.activity, Uri.fromFile(NanoPacks.zip(id)))
        phone.settle(screen) { !model.busy && !model.preloading }
    }

    @Test
    fun importAndGenerate() {
        importPack(NanoPacks.INT8)
        println("J2 status=" + model.status + " error=" + model.error + " models=" + model.models)
        screen.onNodeWithText("Text to speak").performTextClearance()
        screen.onNodeWithText("Text to speak").performTextInput("Speech runs on this phone. ".repeat(8))
        click("Generate speech")
        phone.settle(screen) { !model.busy }
        println("J6 status=" + model.status + " error=" + model.error + " recs=" + model.recordings.map { it.summary })
    }
}
