/*
 * Pairs a version taken from an APK name with its URL.
 */
package com.velneria.updates

data class UpdateLink(val version: String, val url: String)
