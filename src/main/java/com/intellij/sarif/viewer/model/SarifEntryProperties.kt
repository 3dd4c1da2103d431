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
