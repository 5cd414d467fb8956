package com.velneria.speech

import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.pm.ServiceInfo
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velneria.speech.stubs.NanoPacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Generation held by SpeechGenerationService while the app is hidden. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class BackgroundTest : ScreenTest() {

    private fun generate(text: String) {
        phone.settle(screen) { !model.busy }
        pick("Import model", NanoPacks.zip(NanoPacks.INT8))
        type(text)
        click("Generate speech")
    }

    @Test
    fun generationGoesOnWhileHiddenHeldByTheService() {
        generate("Speech keeps going in the background. ".repeat(20))
        val started = shadowOf(phone.app).nextStartedService
        assertEquals(SpeechGenerationService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(SpeechGenerationService::class.java, started).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(R.drawable.ic_generation, notification.smallIcon.resId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
        screen.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        phone.settle(screen) { !model.busy }
        assertEquals("Recording ready · resume playback when you are ready", model.status)
        assertEquals(SpeechGenerationService::class.java.name, shadowOf(phone.app).nextStoppedService.component!!.className)
        controller.destroy()
        assertTrue(model.paused)
        phone.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        phone.settle(screen) { !model.preloaded }
        // The user comes back to Speech.
        screen.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun serviceEndedByAndroidInterruptsGeneration() {
        generate("A passage too long to finish before Android steps in. ".repeat(100))
        val service = Robolectric.buildService(SpeechGenerationService::class.java,
            shadowOf(phone.app).nextStartedService).create().startCommand(0, 1).get()
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        phone.settle(screen) { !model.busy }
        val reason = "Android ended background generation at its time limit. Keep Speech open and try again."
        assertEquals(reason, model.status)
        assertEquals(reason, model.error)
        assertFalse(model.streaming)
    }
}
