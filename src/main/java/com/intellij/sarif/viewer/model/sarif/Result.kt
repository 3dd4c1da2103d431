package com.intellij.sarif.viewer.model.sarif

/**
 * Represents the information about a specific
 * security issue.
 */
data class Result(
        val ruleId: String?,
        val level: String?,
        val message: Message?,
        val locations: List<Location>?,
        val suppressions: List<Suppression>?,
        val codeFlows: List<CodeFlow>? = null)
