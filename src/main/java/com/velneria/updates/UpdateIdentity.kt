/*
 * Package facts that SiteUpdates.validate compares between installed and downloaded builds.
 */
package com.velneria.updates

data class UpdateIdentity(
    val packageName: String,
    val version: String,
    val code: Long,
    val certificates: Set<String>,
    val edition: String?,
    val channel: String?,
)
