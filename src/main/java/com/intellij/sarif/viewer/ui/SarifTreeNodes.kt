package com.intellij.sarif.viewer.ui

import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifEntryProperties
import com.intellij.sarif.viewer.model.SarifFlowStep

/**
 * A count of zero or below gives null, so no count is shown.
 */
internal fun countText(count: Int): String? =
  if (count > 0) SarifViewerBundle.message("sarif.tree.secondary.count", count) else null

/** Tool-node secondary text: non-blank report file names sorted case-insensitively, followed by the count text. */
fun toolSecondaryText(reportFileNames: Set<String>, count: Int): String? {
  // For example, {"b.sarif", "A.sarif", " "} with count 3 gives "A.sarif, b.sarif" followed by the
  // count text.
  val fileNames = reportFileNames.filter { it.isNotBlank() }.sortedWith(String.CASE_INSENSITIVE_ORDER)
  val countText = countText(count)
  if (fileNames.isEmpty()) return countText
  val names = fileNames.joinToString(", ")
  return if (countText != null) "$names $countText" else names
}

/** "file:line:col" location text; positive line and column from the properties take precedence over the entry's. */
internal fun buildLocationText(entry: SarifEntry, properties: SarifEntryProperties): String = buildString {
  append(entry.displayPath.substringAfterLast('/'))
  // Non-positive property values fall back to the entry's values. For example, "src/a/Foo.kt" with
  // line 12 and column 0 gives "Foo.kt:12".
  val line = properties.line.takeIf { it > 0 } ?: entry.line
  if (line != null && line > 0) {
    append(":").append(line)
    val column = properties.column.takeIf { it > 0 } ?: entry.column
    // The column is appended only when a line was appended.
    if (column != null && column > 0) append(":").append(column)
  }
}

/**
 * "file:line:col" for a code-flow step, or null when the step's file name is empty.
 */
internal fun buildStepLocationText(step: SarifFlowStep): String? {
  // An empty file name makes the whole function return null.
  val fileName = step.displayPath.substringAfterLast('/').ifEmpty { return null }
  return buildString {
    append(fileName)
    val line = step.line
    if (line != null && line > 0) {
      append(":").append(line)
      val column = step.column
      if (column != null && column > 0) append(":").append(column)
    }
  }
}
