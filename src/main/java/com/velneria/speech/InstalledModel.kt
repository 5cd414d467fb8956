/*
 * Immutable record of an installed model: its directory, id, label and size in bytes.
 */
package com.velneria.speech

import java.io.File

data class InstalledModel(val directory: File, val id: String, val label: String, val bytes: Long)
