/*
 * Picks the newest matching APK link from a downloads page and checks a downloaded package against
 * the installed one. latest scans href attributes, keeps those passing trustedUrl whose /apps/
 * file name fits an edition pattern, and takes the highest with compare; validate throws
 * IllegalArgumentException on any mismatch.
 */
package com.velneria.updates

import java.net.URI

object SiteUpdates {
    private val version = Regex("[0-9]+(?:\\.[0-9]+)*")

    /**
     * True only for https on one of two fixed hosts, default port, without user info, query or
     * fragment; unparsable input gives false.
     */
    fun trustedUrl(raw: String): Boolean = runCatching {
        val uri = URI(raw); val host = uri.host
        uri.scheme == "https" && host in setOf("www.vendor-site.example", "vendor-site.example") &&
            uri.port in listOf(-1, 443) && uri.userInfo == null && uri.fragment == null && uri.query == null
    }.getOrDefault(false)

    /**
     * Parts compare as numbers, so compare("1.10", "1.9") is positive.
     */
    fun compare(a: String, b: String): Int {
        require(version.matches(a) && version.matches(b)) { "Unsupported app version." }
        val (left, right) = listOf(a, b).map { it.split('.').map(String::toInt) }
        // A missing trailing number counts as 0, so 0.1.18.1 is newer than 0.1.18.
        return (0 until maxOf(left.size, right.size)).map { left.getOrElse(it) { 0 } to right.getOrElse(it) { 0 } }
            .firstOrNull { (x, y) -> x != y }?.let { (x, y) -> x.compareTo(y) } ?: 0
    }

    fun latest(html: String, product: String, edition: String, channel: String): UpdateLink? {
        // Pages over 2,097,152 characters throw before any regex scan.
        require(html.length <= 2_097_152)

        // Any other product, edition and channel combination returns null.
        val pattern = when {
            product == "CollectHive" && edition in setOf("full", "trial") && channel == "release" ->
                Regex("""CollectHive-(${version.pattern})-${edition}\.apk""", RegexOption.IGNORE_CASE)
            product == "Speech" && edition == "prototype" && channel == "prototype" ->
                Regex("""speech-(${version.pattern})-prototype\.apk""", RegexOption.IGNORE_CASE)
            else -> return null
        }

        return Regex("""href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
            .findAll(html).mapNotNull { match ->
                val raw = match.groupValues[1]
                // Relative /apps/ links become absolute so the host checks apply.
                val url = if (raw.startsWith("/apps/")) "https://www.vendor-site.example$raw" else raw
                if (!trustedUrl(url)) return@mapNotNull null
                // Path /apps/CollectHive-1.2.0-full.apk yields version 1.2.0.
                val name = URI(url).path.takeIf { it.startsWith("/apps/") }
                    ?.removePrefix("/apps/") ?: return@mapNotNull null
                pattern.matchEntire(name)?.let { UpdateLink(it.groupValues[1], url) }
            }.maxWithOrNull { a, b -> compare(a.version, b.version) }
    }

    fun validate(
        installed: UpdateIdentity,
        candidate: UpdateIdentity,
        advertised: String,
        edition: String,
        channel: String,
    ) {
        require(candidate.packageName == installed.packageName) { "The download is for another app." }
        // The advertised version must match exactly, and both version and code must rise.
        require(candidate.version == advertised && compare(candidate.version, installed.version) > 0 &&
            candidate.code > installed.code) { "This package is not a newer compatible update." }
        // Two empty certificate sets never pass.
        require(installed.certificates.isNotEmpty() &&
            candidate.certificates == installed.certificates) {
            "The update signing identity does not match. Keep the installed app and contact support."
        }
        require(candidate.edition == edition && candidate.channel == channel) {
            "The download is for another edition or channel."
        }
    }
}
