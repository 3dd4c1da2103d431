package com.intellij.sarif.viewer.model.sarif

/**
 * Represents a region in an artifact that contains a specific
 * piece of code.
 */
data class Region(
        val startLine: Int?,
        val startColumn: Int? = null,
        val endLine: Int? = null,
        val endColumn: Int? = null)
