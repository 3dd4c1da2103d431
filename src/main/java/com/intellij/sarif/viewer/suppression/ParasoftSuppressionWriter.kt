/*
 * Adds and removes Parasoft suppression comments above a SARIF entry's line; the comment text is
 * built from the rule id and justification and passed to the shared insert and remove helpers with
 * an action label.
 */
package com.intellij.sarif.viewer.suppression

import com.intellij.openapi.project.Project
import com.intellij.sarif.viewer.model.SarifEntry

/**
 * Parasoft inline suppression writer.
 *
 * Parasoft annotation: `// parasoft-suppress RULE_ID "justification"`
 */
object ParasoftSuppressionWriter : SarifSuppressionWriter {

  /**
   * Tool names are matched case-insensitively against four substrings, so a name containing any of
   * them selects this writer.
   */
  override fun supports(toolName: String): Boolean {
    val lower = toolName.lowercase()
    return lower.contains("parasoft")
        || lower.contains("c++test")
        || lower.contains("jtest")
        || lower.contains("dottest")
  }

  override fun writeSuppressionComment(project: Project, entry: SarifEntry, justification: String): Boolean {
    val comment = buildSuppressionComment(entry.ruleId, justification)
    return insertCommentAboveLine(project, entry, "Suppress Parasoft Finding", comment)
  }

  override fun removeSuppressionComment(project: Project, entry: SarifEntry): Boolean =
    removeCommentAboveLine(project, entry, "Unsuppress Parasoft Finding") { trimmed ->
      trimmed.startsWith(PARASOFT_SUPPRESS_PREFIX)
    }

  private const val PARASOFT_SUPPRESS_PREFIX = "// parasoft-suppress"

  @Suppress("HardcodedLineSeparator")
  internal fun buildSuppressionComment(ruleId: String, justification: String): String {
    val safe = sanitizeJustification(justification)
    // The sanitized justification is wrapped in double quotes; when it is blank, the quotes and
    // text are left out, e.g. "// parasoft-suppress R".
    return if (safe.isNotBlank()) "$PARASOFT_SUPPRESS_PREFIX $ruleId \"$safe\""
           else "$PARASOFT_SUPPRESS_PREFIX $ruleId"
  }
}
