/*
 * Value for one flow step: message, optional location, and nesting level defaulting to 0.
 */
package com.intellij.sarif.viewer.model

import java.nio.file.Path

data class SarifFlowStep(
    val message: String,
    val filePath: Path?,
    val displayPath: String,
    val line: Int?,
    val column: Int?,
    val nestingLevel: Int = 0
)
