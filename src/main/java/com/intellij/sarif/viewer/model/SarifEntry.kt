/*
 * Immutable record of one reported result: rule, message, location, severity and flows; path, line
 * and column may be null, and suppression defaults to false.
 */
package com.intellij.sarif.viewer.model

import java.nio.file.Path

data class SarifEntry(
    val toolName: String,
    val ruleId: String,
    val message: String,
    val filePath: Path?,
    val displayPath: String,
    val line: Int?,
    val column: Int?,
    val severity: SarifSeverity,
    val isSuppressed: Boolean = false,
    val flows: List<SarifFlow> = emptyList(),
    val reportFileName: String? = null
)
