/*
 * Adds and removes Coverity suppression comments above a SARIF entry's line by building the
 * comment text from the rule id and justification, then passing it to the shared insert and remove
 * helpers with an action label.
 */
package com.intellij.sarif.viewer.suppression

import com.intellij.openapi.project.Project
import com.intellij.sarif.viewer.model.SarifEntry

/**
 * Coverity inline suppression writer.
 *
 * Coverity annotation: `// coverity[RULE_ID] justification`
 */
object CoveritySuppressionWriter : SarifSuppressionWriter {

  override fun supports(toolName: String): Boolean =
    toolName.lowercase().contains("coverity")

  override fun writeSuppressionComment(project: Project, entry: SarifEntry, justification: String): Boolean {
    val comment = buildSuppressionComment(entry.ruleId, justification)
    return insertCommentAboveLine(project, entry, "Suppress Coverity Finding", comment)
  }

  /**
   * Any trimmed line starting with the prefix is taken as this writer's comment, whatever rule id
   * follows it.
   */
  override fun removeSuppressionComment(project: Project, entry: SarifEntry): Boolean =
    removeCommentAboveLine(project, entry, "Unsuppress Coverity Finding") { trimmed ->
      trimmed.startsWith(COVERITY_SUPPRESS_PREFIX)
    }

  private const val COVERITY_SUPPRESS_PREFIX = "// coverity["

  @Suppress("HardcodedLineSeparator")
  internal fun buildSuppressionComment(ruleId: String, justification: String): String {
    val safe = sanitizeJustification(justification)
    // A blank sanitized justification drops the trailing space, e.g. rule X gives "//
    // coverity[X]".
    return if (safe.isNotBlank()) "$COVERITY_SUPPRESS_PREFIX$ruleId] $safe"
           else "$COVERITY_SUPPRESS_PREFIX$ruleId]"
  }
}
