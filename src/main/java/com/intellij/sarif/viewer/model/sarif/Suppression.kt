package com.intellij.sarif.viewer.model.sarif

/**
 * Represents the suppression information for a specific
 * security issue.
 */
data class Suppression(
        val kind: String?,
        val status: String?,
        val justification: String?)
