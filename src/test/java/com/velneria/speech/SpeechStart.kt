package com.velneria.speech

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts Speech in Robolectric as a phone would: MainActivity through the app's own classes.
 * Prints the texts on the screen and saves a picture of it to target/speech-screen.png, and one of
 * its Voices part to target/speech-voices.png.
 * Run: mvn -B test -Dtest=SpeechStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SpeechStart : ScreenTest() {

    @Test
    fun start() {
        val model = (phone.app as SpeechApplication).model
        // Start-up work is awaited so the pictures show the settled screen.
        phone.settle(screen) { !model.busy && !model.preloading }
        screen.waitForIdle()
        // Int.MAX_VALUE prints the whole node tree at any depth.
        println(screen.onRoot().printToString(Int.MAX_VALUE))
        // The path is relative to the working directory, the project root under mvn.
        phone.picture(screen.activity, File("target/speech-screen.png"))
        screen.onNodeWithText("Voices").performClick()
        screen.waitForIdle()
        phone.picture(screen.activity, File("target/speech-voices.png"))
        println("Pictures: target/speech-screen.png, target/speech-voices.png")
    }
}
