package com.intellij.sarif.viewer.model

/**
 * Display properties of a SARIF entry.
 */
data class SarifEntryProperties(
    /**
     * Whether the entry's file is missing.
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
