// Stand-in for the vendor's update website, which can't be had here: an HTTPS server on this
// machine at port 443 that serves the product's listing page and the APKs it links to. The APKs
// are real ones made by Debian's aapt and signed with the JDK's jarsigner by a stand-in vendor key.
// The JVM's settings (surefire's argLine) point the site's host name at 127.0.0.1 through
// target/stand-ins/hosts and trust its certificate through target/stand-ins/truststore.jks.
package com.velneria.speech.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UpdateSite {
    const val VENDOR = "vendor"
    const val OTHER = "other"
    private const val HOST = "www.vendor-site.example"
    private const val PASSWORD = "stand-in"
    private val root = File("target/stand-ins").absoluteFile
    private val site = File(root, "site")
    private var server: HttpsServer? = null

    /** The stand-in vendor's signing certificate, as the installed app carries it. */
    fun vendorCertificate(): ByteArray = certificate(key(VENDOR), VENDOR).encoded

    /** Publishes the listing page for Speech linking one APK per version, signed by signer. */
    @Synchronized
    fun publish(vararg versions: Pair<String, Int>, signer: String = VENDOR) {
        start()
        File(site, "apps").mkdirs()
        val links = versions.joinToString("\n") { (version, code) ->
            val name = "speech-$version-prototype.apk"
            apk(version, code, signer).copyTo(File(site, "apps/$name"), overwrite = true)
            """<li><a href="/apps/$name">Speech $version</a></li>"""
        }
        File(site, "Speech").writeText("<html><body><h1>Speech</h1><ul>\n$links\n</ul></body></html>\n")
    }

    private fun start() {
        if (server != null) return
        val siteKey = File(root, "site.jks")
        if (!siteKey.isFile) {
            keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-dname", "CN=$HOST",
                "-ext", "SAN=dns:$HOST,dns:vendor-site.example", "-validity", "3650", "-keystore", siteKey.path)
            File(root, "site.cer").writeBytes(certificate(siteKey, "site").encoded)
            keytool("-importcert", "-noprompt", "-alias", "site", "-file", File(root, "site.cer").path,
                "-keystore", File(root, "truststore.jks").path)
        }
        File(root, "hosts").writeText("127.0.0.1 localhost $HOST vendor-site.example\n")
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(store(siteKey), PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val file = File(site, exchange.requestURI.path.removePrefix("/"))
                if (exchange.requestMethod == "GET" && file.isFile && file.canonicalPath.startsWith(site.canonicalPath)) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { file.inputStream().copyTo(it) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    private fun apk(version: String, code: Int, signer: String): File {
        val signed = File(root, "apk/speech-$version-$signer.apk")
        if (signed.isFile) return signed
        val folder = File(root, "apk/$version-$signer").apply { mkdirs() }
        File(folder, "AndroidManifest.xml").writeText("""
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.velneria.speech"
                android:versionCode="$code" android:versionName="$version">
                <application>
                    <meta-data android:name="com.velneria.update.EDITION" android:value="prototype" />
                    <meta-data android:name="com.velneria.update.CHANNEL" android:value="prototype" />
                </application>
            </manifest>
        """.trimIndent())
        val unsigned = File(folder, "unsigned.apk")
        run("aapt", "package", "-f", "-M", File(folder, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path)
        run("jarsigner", "-keystore", key(signer).path, "-storepass", PASSWORD, "-signedjar", signed.path,
            unsigned.path, signer)
        return signed
    }

    private fun key(signer: String): File = File(root, "$signer.jks").also {
        if (!it.isFile) keytool("-genkeypair", "-alias", signer, "-keyalg", "RSA", "-dname", "CN=Stand-in $signer",
            "-validity", "3650", "-keystore", it.path)
    }

    private fun certificate(keyStore: File, alias: String) = store(keyStore).getCertificate(alias) as X509Certificate

    private fun store(file: File) = KeyStore.getInstance("PKCS12").apply {
        FileInputStream(file).use { load(it, PASSWORD.toCharArray()) }
    }

    private fun keytool(vararg arguments: String) =
        run("keytool", *arguments, "-storetype", "PKCS12", "-storepass", PASSWORD)

    private fun run(vararg command: String) {
        root.mkdirs()
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }
}
