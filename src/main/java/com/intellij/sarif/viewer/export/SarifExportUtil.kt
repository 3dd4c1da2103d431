/*
 * Turns SARIF entries into CSV or pretty-printed JSON text with the same eight fields in the same
 * order and severity lowercased. Each CSV cell passes through escapeCsv, while JSON is built from
 * the private ExportEntry mirror handed to Gson.
 */
package com.intellij.sarif.viewer.export

import com.google.gson.GsonBuilder
import com.intellij.sarif.viewer.model.SarifEntry

object SarifExportUtil {
  private val header = listOf("Tool", "Rule", "Severity", "Message", "File", "Line", "Column", "Suppressed")
  private val csvSpecialChars = setOf(',', '"', '\n', '\r')

  fun toCsv(entries: List<SarifEntry>): String {
    return buildString {
      // The header is always written, so an empty list gives a single header line.
      append(header.joinToString(",") { escapeCsv(it) }).append('\n')
      entries.forEach { entry ->
        val row = listOf(
          entry.toolName,
          entry.ruleId,
          entry.severity.name.lowercase(),
          entry.message,
          entry.displayPath,
          entry.line?.toString().orEmpty(),
          entry.column?.toString().orEmpty(),
          entry.isSuppressed.toString()
        )
        append(row.joinToString(",") { escapeCsv(it) }).append('\n')
      }
    }
  }

  fun toJson(entries: List<SarifEntry>): String {
    val data = entries.map {
      ExportEntry(
        tool = it.toolName,
        rule = it.ruleId,
        severity = it.severity.name.lowercase(),
        message = it.message,
        file = it.displayPath,
        line = it.line,
        column = it.column,
        suppressed = it.isSuppressed
      )
    }

    val gson = GsonBuilder()
      .setPrettyPrinting()
      .disableHtmlEscaping()
      .serializeNulls()
      .create()
    return gson.toJson(data)
  }

  private data class ExportEntry(
    val tool: String,
    val rule: String,
    val severity: String,
    val message: String,
    val file: String,
    val line: Int?,
    val column: Int?,
    val suppressed: Boolean
  )

  private fun escapeCsv(value: String): String {
    if (value.isEmpty()) return value
    var result = value
    // Values starting with a formula character get a leading quote so spreadsheets treat them as text
    if (result.firstOrNull() in setOf('=', '+', '-', '@', '\t', '\r')) {
      // Quotes are doubled in both branches, so a"b becomes a""b and =1 becomes '=1.
      result = "'" + result.replace("\"", "\"\"")
    } else {
      result = result.replace("\"", "\"\"")
    }
    /**
     * Wrapping happens only when a comma, quote or line break remains, so a"b ends as "a""b" while
     * '=1 stays bare.
     */
    return if (result.any { it in csvSpecialChars }) {
      "\"$result\""
    } else {
      result
    }
  }
}
