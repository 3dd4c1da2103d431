package com.intellij.sarif.viewer.model

/**
 * Display properties of a SARIF entry.
 */
data class SarifEntryProperties(
    /**
     * Whether the entry could not be found in its file: its line lies outside the file or is blank.
     */
    val isMissing: Boolean,

    /**
     * Line number inside the file; -1 when unknown.
     */
    val line: Int,

    /**
     * Column inside the file; -1 when unknown.
     */
    val column: Int,
)

/**
 * A null line or column becomes -1, the "unknown" value of SarifEntryProperties.
 */
fun getDefaultProperties(entry: SarifEntry) = SarifEntryProperties(
  isMissing = false,
  line = entry.line ?: -1,
  column = entry.column ?: -1,
)
