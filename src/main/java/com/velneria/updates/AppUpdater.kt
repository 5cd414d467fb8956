/*
 * Checks a website listing for a newer compatible build of this app, downloads and verifies it,
 * and hands it to the Android package installer, reporting progress through Compose state. check()
 * runs on a worker thread through work(): it reads the listing through transfer(), asks
 * SiteUpdates for the latest release, downloads the archive into the cache, verifies it against
 * the installed package and records its path, hash and version. install() needs a successful
 * check() first; it re-hashes and re-verifies that file before starting the installer. Worker
 * threads change the UI state only through posts to the main looper.
 */
package com.velneria.updates

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

class AppUpdater(context: Context, private val product: String, private val edition: String, private val channel: String, private val authority: String) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set together only after a download passes verify(). check() clears prepared and preparedHash
     * when it starts, but advertised keeps its last value.
     */
    private var prepared: File? = null
    private var preparedHash: String? = null
    private var advertised: String? = null

    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    var ready by mutableStateOf(false)
        private set

    /**
     * Builds the identity that SiteUpdates compares. requireNotNull throws when versionName is
     * null. Each signer certificate becomes a SHA-256 hex string, and missing signers give an
     * empty set. Edition and channel come from the manifest meta-data and may be null.
     */
    private fun identity(info: PackageInfo): UpdateIdentity {
        val signing = if (Build.VERSION.SDK_INT >= 28) info.signingInfo
            ?.apkContentsSigners else info.signatures
        @Suppress("DEPRECATION")
        return UpdateIdentity(info.packageName, requireNotNull(info.versionName),
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong(),
            (signing ?: emptyArray()).map { digest(it.toByteArray()) }.toSet(),
            info.applicationInfo?.metaData?.getString("com.velneria.update.EDITION"),
            info.applicationInfo?.metaData?.getString("com.velneria.update.CHANNEL"))
    }

    /**
     * Installed and archive lookups use the same flags, so both identities carry meta-data and
     * signers from the API that matches the device level.
     */
    private val flags: Int
        get() {
            var value = PackageManager.GET_META_DATA
            @Suppress("DEPRECATION")
            value = if (Build.VERSION.SDK_INT >= 28) value or PackageManager.GET_SIGNING_CERTIFICATES
            else value or PackageManager.GET_SIGNATURES
            return value
        }

    /**
     * getPackageArchiveInfo returns null for a file Android cannot parse, which is reported as an
     * invalid APK. SiteUpdates.validate makes the accept or reject decision.
     */
    private fun verify(file: File, version: String) {
        val pm = app.packageManager
        val installed = identity(pm.getPackageInfo(app.packageName, flags))
        val downloaded = pm.getPackageArchiveInfo(file.absolutePath, flags)?.let(::identity)
            ?: throw IllegalArgumentException("The download is not a valid APK.")
        SiteUpdates.validate(installed, downloaded, version, edition, channel)
    }

    fun check() = work {
        main.post { ready = false }
        prepared = null; preparedHash = null
        val document = ByteArrayOutputStream()
        // The listing is capped at 2 shl 20 = 2,097,152 bytes.
        transfer("https://www.vendor-site.example/${if (product == "Speech") "Speech" else "collections"}",
            2L shl 20) { data, count -> document.write(data, 0, count) }
        val latest = SiteUpdates.latest(document.toString("UTF-8"), product, edition, channel)
            ?: throw IllegalStateException("No compatible $edition update is published on the website yet.")
        val installed = identity(app.packageManager.getPackageInfo(app.packageName, flags))
        // A result of zero or less means the published version is not newer, so nothing is
        // downloaded. work() still clears busy.
        if (SiteUpdates.compare(latest.version, installed.version) <= 0) {
            main.post { message = "You have the latest published compatible version." }; return@work
        }
        val directory = File(app.cacheDir, "app-updates").apply { mkdirs() }
        // Clears leftovers from an interrupted or earlier attempt before writing again.
        directory.listFiles()?.filter { it.name in setOf("download.partial", "update.apk") }
            ?.forEach(File::delete)
        val partial = File(directory, "download.partial"); val target = File(directory, "update.apk")
        try { FileOutputStream(partial).use { output ->
            var written = 0L
            transfer(latest.url, 200L shl 20) { data, count ->
                output.write(data, 0, count); written += count
                // Report progress about every 512 KiB.
                if (written % (512L shl 10) < count) main.post {
                    message = "Downloading update · ${written shr 20} MiB"
                }
            }
        }
            // Verifying before the rename means update.apk only exists once it has passed the
            // identity check. The hash taken next lets install() detect a change to the file.
            verify(partial, latest.version)
            val digest = hash(partial)
            if (!partial.renameTo(target)) throw IllegalStateException("Could not save the update. Please retry.")
            prepared = target; preparedHash = digest; advertised = latest.version
            main.post { ready = true; message = "Version ${latest.version} is ready. Android will ask you to confirm installation." }
        } finally { partial.delete() } }

    fun install() {
        // A call while a check is running or before any prepared update returns without a message.
        if (busy || !ready) return
        // Without install permission, this opens the per-app settings screen and stops. The user
        // must return and call install() again.
        if (!app.packageManager.canRequestPackageInstalls()) {
            runCatching { app.startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.onFailure {
                message = "Android could not open installation settings. Contact support."
            }.onSuccess {
                message = "If you choose to allow updates from this app, return here and tap Install update again."
            }; return
        }
        work {
            val file = prepared ?: throw IllegalArgumentException("Check for updates again.")
            // The cached file may have changed since check(), so the stored hash and the identity
            // are checked again before Android sees it.
            if (hash(file) != preparedHash) throw IllegalArgumentException(
                "The prepared update changed. Check for updates again."
            )
            verify(file, requireNotNull(advertised))
            main.post {
                runCatching {
                    // FileProvider throws when authority has no provider configured for this cache
                    // path. runCatching turns that into the failure message.
                    val uri = FileProvider.getUriForFile(app, authority, file)
                    app.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }.onSuccess { message = "Finish or cancel in Android's installer. Your app data stays in place." }
                    .onFailure { message = "Android could not open the installer. The installed app is unchanged." }
            }
        }
    }

    private fun work(action: () -> Unit) {
        // The busy guard blocks overlapping runs. busy is set on the calling thread but cleared by
        // a main-thread post, so callers are expected to be on the main thread.
        if (busy) return; busy = true; message = "Checking the official website…"
        Thread({ try { action() } catch (failure: Exception) { main.post {
            // Any exception's message is shown to the user as it is, and ready is cleared.
            ready = false; message = failure.message
                ?: "The update could not be prepared. Try again when connected."
        } } finally { main.post { busy = false } } }, "app-website-update").start()
    }

    private fun transfer(url: String, limit: Long, consume: (ByteArray, Int) -> Unit) {
        // Redirects are disabled, so only a URL that passed trustedUrl is contacted. A non-HTTPS
        // URL fails at the cast.
        if (!SiteUpdates.trustedUrl(url)) throw IllegalArgumentException("Untrusted update URL.")
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 15000; connection.readTimeout = 30000
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException(
                "The website download is unavailable. Please try later."
            )
            // A missing Content-Length (-1) passes this check. In that case the running total
            // enforces the limit.
            require(connection.contentLengthLong <= limit) { "The download exceeds the supported size." }
            // The deadline covers the whole body: 300,000,000,000 ns is 300 seconds.
            var total = 0L; val deadline = System.nanoTime() + 300_000_000_000L
            connection.inputStream.use { stream ->
                val data = ByteArray(64 shl 10)
                while (true) {
                    val count = stream.read(data); if (count < 0) break
                    total += count
                    // The check runs before consume, so bytes past the limit or the deadline never
                    // reach the caller.
                    require(total <= limit && System.nanoTime() < deadline) {
                        "The download is too large or took too long."
                    }
                    consume(data, count)
                }
            }
            // An empty body fails, and so does a body whose length differs from a declared
            // Content-Length.
            if (total <= 0 || (connection.contentLengthLong >= 0 && total != connection.contentLengthLong))
                throw IllegalArgumentException("The download was incomplete.")
        } finally { connection.disconnect() }
    }

    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * Streams the file in 64 KiB chunks, so large archives are never held in memory, and returns
     * lowercase hex like digest().
     */
    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val data = ByteArray(64 shl 10)
            while (true) {
                val count = input.read(data)
                if (count < 0) break
                digest.update(data, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private var shared: AppUpdater? = null
        /**
         * The first call fixes product, edition, channel and authority for the whole process.
         * Later arguments are ignored. Only the application context is kept.
         */
        @Synchronized fun get(context: Context, product: String, edition: String,
                              channel: String, authority: String) =
            shared ?: AppUpdater(context, product, edition, channel, authority).also { shared = it }
    }
}
