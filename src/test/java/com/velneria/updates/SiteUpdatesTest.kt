/*
 * Checks the SiteUpdates rules with plain JUnit: which URLs count as the vendor site, how dotted
 * versions are ordered, how the newest APK link is chosen from a listing page, and which
 * downloaded package identities are accepted against the installed one. Refusals are checked by
 * their exact messages through refuses.
 */
package com.velneria.updates

import com.velneria.speech.refuses
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the update website's listing and of a downloaded update. */
class SiteUpdatesTest {
    @Test
    fun trustsOnlyTheVendorSiteOverPlainHttps() {
        assertTrue(SiteUpdates.trustedUrl("https://www.vendor-site.example/apps/speech-0.1.19-prototype.apk"))
        // The bare host and an explicit port 443 are accepted alongside the www host and the
        // default port.
        assertTrue(SiteUpdates.trustedUrl("https://vendor-site.example:443/Speech"))
        // Each rejected URL differs from an accepted one in a single part: the scheme, host, port,
        // user info, query or fragment, or it does not parse at all.
        listOf("http://www.vendor-site.example/Speech", "https://www.updates-site.example/Speech",
            "https://www.vendor-site.example:8443/Speech", "https://user@www.vendor-site.example/Speech",
            "https://www.vendor-site.example/Speech?x=1", "https://www.vendor-site.example/Speech#top", "not a url")
            .forEach { assertFalse(it, SiteUpdates.trustedUrl(it)) }
    }

    @Test
    fun comparesDottedVersionsNumberByNumber() {
        assertEquals(1, SiteUpdates.compare("0.1.19", "0.1.18"))
        // Compared as strings, "0.1.10" would sort before "0.1.9", so this result shows that each
        // part is compared as a number.
        assertEquals(1, SiteUpdates.compare("0.1.10", "0.1.9"))
        assertEquals(-1, SiteUpdates.compare("0.9", "1.0"))
        assertEquals(0, SiteUpdates.compare("0.1.18", "0.1.18"))
        // An extra trailing part makes the version newer.
        assertEquals(1, SiteUpdates.compare("0.1.18.1", "0.1.18"))
        // Non-numeric or empty versions are refused instead of being ordered.
        refuses("Unsupported app version.") { SiteUpdates.compare("0.1.x", "0.1.18") }
        refuses("Unsupported app version.") { SiteUpdates.compare("", "0.1.18") }
    }

    @Test
    fun latestPicksTheNewestTrustedLinkForTheEdition() {
        // The listing mixes single and double quotes and relative and absolute hrefs.
        val html = """
            <a href="/apps/speech-0.1.9-prototype.apk">old</a>
            <a href='https://www.vendor-site.example/apps/speech-0.1.20-prototype.apk'>new</a>
            <a href="https://elsewhere.example/apps/speech-0.9.0-prototype.apk">foreign</a>
            <a href="/apps/speech-0.5.0-release.apk">release</a>
            <a href="/files/speech-0.6.0-prototype.apk">outside apps</a>
        """
        // 0.1.20 wins even though 0.1.9 comes first. The links for 0.9.0, 0.5.0 and 0.6.0 would be
        // newer, but they are skipped for their foreign host, their release name and their folder
        // outside /apps/.
        assertEquals(UpdateLink("0.1.20", "https://www.vendor-site.example/apps/speech-0.1.20-prototype.apk"),
            SiteUpdates.latest(html, "Speech", "prototype", "prototype"))
        assertNull(SiteUpdates.latest(html, "Speech", "prototype", "release"))
        // A page with no links gives null rather than failing.
        assertNull(SiteUpdates.latest("<p>Nothing yet</p>", "Speech", "prototype", "prototype"))
    }

    @Test
    fun validateRefusesAnythingButANewerUpdateFromTheSameSigner() {
        val installed = UpdateIdentity("com.velneria.speech", "0.1.18", 19, setOf("aa"), "prototype", "prototype")
        val update = installed.copy(version = "0.1.19", code = 20)
        // This identity passes: the same package and certificates, with version and code both
        // above the installed ones and the version matching the listed 0.1.19.
        SiteUpdates.validate(installed, update, "0.1.19", "prototype", "prototype")
        fun refused(message: String, candidate: UpdateIdentity, from: UpdateIdentity = installed) =
            refuses(message) { SiteUpdates.validate(from, candidate, "0.1.19", "prototype", "prototype") }
        refused("The download is for another app.", update.copy(packageName = "com.other"))
        val older = "This package is not a newer compatible update."
        refused(older, update.copy(version = "0.1.18"))
        // The version code must rise as well; keeping 19 is refused even with the newer version
        // name.
        refused(older, update.copy(code = 19))
        // 0.1.20 is newer than the installed app but differs from the listed 0.1.19, and it is
        // refused with the same message.
        refused(older, update.copy(version = "0.1.20"))
        val signer = "The update signing identity does not match. Keep the installed app and contact support."
        refused(signer, update.copy(certificates = setOf("bb")))
        // Certificate sets that are equal but empty on both sides are still refused.
        refused(signer, update.copy(certificates = emptySet()), installed.copy(certificates = emptySet()))
        refused("The download is for another edition or channel.", update.copy(channel = "release"))
    }
}
