/*
 * Tests app updates against published versions: checking, asking Android for install permission,
 * then handing the APK to the installer, and refusing a signer that does not match.
 * UpdateSite.publish sets what the next check sees. Phone signs the installed app with the vendor
 * certificate and starts with installs refused. The first Install tap must therefore lead to the
 * settings screen, and only after allowInstalls does it open the installer.
 */
package com.velneria.speech

import android.content.Intent
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velneria.speech.stubs.UpdateSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** App updates from the stand-in vendor website. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdateTest : ScreenTest() {

    private val updater get() = (phone.app as SpeechApplication).model.appUpdater

    /**
     * Waits on the updater's own busy flag, not the speech model's.
     */
    private fun tap(text: String) {
        click(text)
        phone.settle(screen) { !updater.busy }
    }

    @Test
    fun checksDownloadsAndInstallsNewerVersion() {
        // Of the two published versions, the check is expected to offer the newer, 0.1.19.
        UpdateSite.publish("0.1.17" to 18, "0.1.19" to 20)
        tap("Check for updates")
        assertEquals("Version 0.1.19 is ready. Android will ask you to confirm installation.", updater.message)
        tap("Install update")
        // Installs are still refused here, so the tap opens the app's unknown-sources settings
        // page.
        val settings = shadowOf(phone.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.velneria.speech", settings.dataString)
        phone.allowInstalls()
        tap("Install update")
        val installer = shadowOf(phone.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.velneria.speech.updates/app_updates/update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("Finish or cancel in Android's installer. Your app data stays in place.", updater.message)
    }

    /**
     * Publishing only 0.1.18 (code 19) must give the "latest" answer.
     */
    @Test
    fun latestVersionAndForeignSignerAreRefused() {
        UpdateSite.publish("0.1.18" to 19)
        tap("Check for updates")
        assertEquals("You have the latest published compatible version.", updater.message)
        UpdateSite.publish("0.1.19" to 20, signer = UpdateSite.OTHER)
        tap("Check for updates")
        assertEquals("The update signing identity does not match. Keep the installed app and contact support.", updater.message)
        assertFalse(updater.ready)
        // With a foreign signer, the update is not ready and its downloaded APK is not left in the
        // cache.
        assertFalse(File(phone.app.cacheDir, "app-updates/update.apk").exists())
    }
}
