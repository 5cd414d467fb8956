package com.velneria.speech

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.velneria.speech.stubs.NanoPacks
import com.velneria.speech.stubs.UpdateSite
import com.velneria.updates.AppUpdater
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.jar.JarFile
import kotlin.math.PI
import kotlin.math.sin

/**
 * The phone's part under Robolectric, set up before the app starts: storage figures, what the
 * media player knows of a WAV file, a microphone that hears a voice, the permissions a user
 * grants and, with encoder, the stand-in voice encoder that an earlier import left.
 */
class Phone(private val encoder: Boolean = false) : ExternalResource() {
    val app: Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        // Robolectric runs every test in one process: statics that a new process starts without
        // are cleared.
        listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", AppUpdater::class.java to "shared")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // 4096-byte blocks: 16 GiB of storage with 8 GiB free.
        ShadowStatFs.registerStats(app.filesDir.parentFile, 4_194_304, 2_097_152, 2_097_152)
        // Duration in ms is (length − 44) / 48: 24,000 samples/s × 2 bytes is 48 bytes per ms, so
        // a 48,044-byte file gives 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
            // The path comes from DataSource's private dataSource field, so only sources set from
            // a file path are measured.
            val wav = File(path.get(source) as String)
            // 24 kHz mono 16-bit PCM after the 44-byte header.
            ShadowMediaPlayer.MediaInfo(((wav.length() - 44) / 48).toInt(), 0)
        }
        // One microphone object serves every AudioRecord, so heard keeps counting across
        // recordings within a test.
        ShadowAudioRecord.setSourceProvider { microphone }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // This runs before the activity starts, since ScreenTest chains the phone outside the
        // screen rule.
        if (encoder) NanoPacks.installEncoder(app.filesDir)
        // The installed app is signed by the vendor; installs from it start refused.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.signingInfo = signingInfo(arrayOf(Signature(UpdateSite.vendorCertificate())))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    /** The app's process ends with the test: its view model is cleared, as onTerminate does. */
    override fun after() {
        (app as SpeechApplication).onTerminate()
    }

    /** A voice-like tone whose loudness rises and falls four times a second, heard in real time. */
    val microphone = object : ShadowAudioRecord.AudioRecordSource {
        // Counts the samples handed out; the time base is 24,000 samples per second.
        var heard = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            repeat(sizeInShorts) {
                val time = heard++ / 24_000.0
                // The level stays between 0.05 and 0.25 of full scale, so samples never clip.
                val level = 0.15 + 0.1 * sin(2 * PI * 4 * time)
                audioData[offsetInShorts + it] = (level * sin(2 * PI * 180 * time) * 32_767).toInt().toShort()
            }
            // A blocking read takes as long as the audio it returns; 2,400 samples take 100 ms.
            if (isBlocking) Thread.sleep(sizeInShorts * 1000L / 24_000)
            return sizeInShorts
        }
    }

    /** Lets the main thread run until the app's background work has made condition true. */
    fun settle(screen: ComposeTestRule, seconds: Int = 60, condition: () -> Boolean) {
        // The 1_000_000_000L factor keeps the product a Long; nanoTime gives a deadline unaffected
        // by wall-clock changes.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (true) {
            // Compose and the main looper run before each check of condition.
            screen.waitForIdle()
            if (condition()) return
            // Throws IllegalStateException with this message once the deadline has passed.
            check(System.nanoTime() < end) { "The app did not settle in $seconds s." }
            Thread.sleep(10)
        }
    }

    /** Answers the picker or permission request that the activity started last, as a user would. */
    fun answer(activity: Activity, result: Uri) {
        val shadow = shadowOf(activity)
        // The started request is taken from the queue; with none started, reading its intent
        // fails.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(result))
    }

    /** The user allows Speech to install apps. */
    fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    /** Draws the activity's window into a PNG file. */
    fun picture(activity: Activity, file: File) {
        val view = activity.window.decorView
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

private fun signingInfo(signers: Array<Signature>): SigningInfo =
    Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers) }

/**
 * The phone's package manager reads an archive's signer from the APK itself, as Android does;
 * Robolectric's parser gives no archive info when signatures are asked for.
 */
@Implements(className = "android.app.ApplicationPackageManager")
class PhonePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signatureFlags = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        // The parse is asked without signature flags; the signers are filled in below from the JAR
        // itself.
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signatureFlags.inv())
        // Without signature flags the parse result is returned unchanged.
        if (info == null || flags and signatureFlags == 0) return info
        // An unreadable archive, or unsigned or mixed entries, give null, as for an APK that
        // cannot be parsed.
        val signers = runCatching { JarFile(archiveFilePath, true).use(::signers) }.getOrNull() ?: return null
        info.signingInfo = signingInfo(signers)
        @Suppress("DEPRECATION")
        info.signatures = signers
        return info
    }

    /** The signer of every entry, read through the JDK's JAR verification; null when unsigned or mixed. */
    private fun signers(jar: JarFile): Array<Signature>? = jar.entries().toList()
        .filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
        .map { entry ->
            jar.getInputStream(entry).use { it.readBytes() }
            // codeSigners is set only after the entry is read to its end. The first certificate of
            // each chain is the signer's, and sets make signer order irrelevant.
            entry.codeSigners?.map { it.signerCertPath.certificates.first().encoded.toList() }?.toSet()
        }
        .distinct().singleOrNull()
        ?.map { Signature(it.toByteArray()) }?.toTypedArray()
}

/**
 * The phone's media player hands over to the player set by setNextMediaPlayer when it completes,
 * as Android's does; Robolectric's shadow leaves that call out.
 */
@Implements(MediaPlayer::class)
class LinkedMediaPlayer : ShadowMediaPlayer() {
    private var next: MediaPlayer? = null

    @Implementation
    protected fun setNextMediaPlayer(next: MediaPlayer?) {
        this.next = next
    }

    @Implementation
    override fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener?) {
        // The next player starts before the app's listener runs.
        super.setOnCompletionListener { player ->
            next?.start()
            listener?.onCompletion(player)
        }
    }
}
