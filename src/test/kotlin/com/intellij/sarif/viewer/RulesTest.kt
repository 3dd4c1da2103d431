/*
 * Unit tests of the rules behind the viewer, run without a host: report parsing and mapping, state
 * path checks, message sanitising, CSV escaping and the suppression comment writers. The map
 * helper parses JSON directly and wraps it in ValidatedSarif without schema validation. Each
 * mapping case therefore feeds its report straight to SarifReportMapper, with the report placed in
 * root.
 */
package com.intellij.sarif.viewer

import com.intellij.sarif.viewer.export.SarifExportUtil
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifSeverity
import com.intellij.sarif.viewer.model.ValidatedSarif
import com.intellij.sarif.viewer.parser.ReportParser
import com.intellij.sarif.viewer.parser.ReportResult
import com.intellij.sarif.viewer.parser.SarifJsonParser
import com.intellij.sarif.viewer.parser.SarifReportMapper
import com.intellij.sarif.viewer.service.StatePathValidator
import com.intellij.sarif.viewer.suppression.CoveritySuppressionWriter
import com.intellij.sarif.viewer.suppression.ParasoftSuppressionWriter
import com.intellij.sarif.viewer.suppression.SarifSuppressionWriters
import com.intellij.sarif.viewer.ui.SarifMessageSanitizer
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RulesTest {
  @TempDir
  lateinit var dir: Path

  /**
   * The report path is root/r.sarif, so relative URIs resolve against root here.
   */
  private fun map(json: String, root: Path) = SarifReportMapper.map(ValidatedSarif(SarifJsonParser().parse(json.reader())), root.resolve("r.sarif"), root)

  @Test
  fun `the parser takes a directory for a missing file and empty or non-object JSON for a parse failure`() {
    // A directory is reported as FileNotExists.
    assertSame(ReportParser.FileNotExists, (ReportParser.parseReport(dir) as ReportResult.Fail).error)
    // An empty file and a JSON array both end in JsonParseFailed.
    for (text in listOf("", "[]")) {
      val file = Files.writeString(dir.resolve("r.sarif"), text)
      assertInstanceOf(ReportParser.JsonParseFailed::class.java, (ReportParser.parseReport(file) as ReportResult.Fail).error)
    }
  }

  @Test
  fun `the mapper resolves relative, percent-encoded and file URIs and keeps no path outside the project or of another scheme`() {
    // root is dir/p; createDirectories returns the src directory, hence parent.
    val root = Files.createDirectories(dir.resolve("p/src")).parent
    val source = Files.writeString(root.resolve("src/A.kt"), "").toRealPath()
    val spaced = Files.writeString(root.resolve("src/A B.kt"), "").toRealPath()
    Files.writeString(dir.resolve("B.kt"), "")
    val uris = listOf("src/A.kt", source.toUri().toString(), "../B.kt", "https://example.com/A.kt", "src/A%20B.kt")
    val entries = map(report(run("Lint", *uris.map { result("R", "error", it, 1) }.toTypedArray())), root)
    // ../B.kt exists but lies outside root, and the https URI has another scheme, so neither gets
    // a file path and both keep their raw URI as display path. %20 decodes to the space in A B.kt.
    assertEquals(listOf(source, source, null, null, spaced), entries.map { it.filePath })
    assertEquals(listOf("$source", "$source", "../B.kt", "https://example.com/A.kt", "$spaced"), entries.map { it.displayPath })
  }

  @Test
  fun `a result without tool name, rule, location or known level gets placeholders and severity none`() {
    val entry = map("""{"version": "2.1.0", "runs": [{"tool": {"driver": {}}, "results": [{"level": "fatal", "message": {}}]}]}""", dir).single()
    // A message without text falls back to the rule placeholder, and the unknown level fatal gives
    // NONE.
    assertEquals(listOf("Unknown tool", "Unknown rule", "Unknown rule", "Unknown location"), listOf(entry.toolName, entry.ruleId, entry.message, entry.displayPath))
    assertEquals(SarifSeverity.NONE, entry.severity)
  }

  @Test
  fun `state paths are kept only for readable regular files named without traversal`() {
    val report = Files.writeString(dir.resolve("r.sarif"), "{}")
    // A blank path, a path containing .., a missing file and a directory are dropped; only the
    // report itself is kept.
    val paths = listOf(" ", "$dir/sub/../r.sarif", "$dir/gone.sarif", "$dir", "$report")
    assertEquals(listOf(report), StatePathValidator.validatePaths(paths, null))
  }

  @Test
  fun `messages lose control characters, blank ones get a placeholder and long ones are cut at the limit`() {
    // The result keeps single spaces between the words and loses the trailing line break.
    assertEquals("a b c", SarifMessageSanitizer.sanitize("a\tb\u0000 c\n"))
    // Only control characters and a space are left after cleaning, so the placeholder is used.
    assertEquals("(no message)", SarifMessageSanitizer.sanitize("\u0001 \r"))
    assertEquals("&lt;b&gt;", SarifMessageSanitizer.sanitize("<b>", escapeHtml = true))
    val cut = SarifMessageSanitizer.sanitize("x".repeat(SarifMessageSanitizer.MAX_MESSAGE_LENGTH + 1))
    assertEquals(SarifMessageSanitizer.MAX_MESSAGE_LENGTH, cut.length)
    // The cut text keeps MAX_MESSAGE_LENGTH - 3 characters and ends in three dots.
    assertEquals("x...", cut.takeLast(4))
  }

  @Test
  fun `CSV fields that start like a formula get a leading quote and special characters get the field quoted`() {
    val entry = SarifEntry("=cmd", "-R1", "a\nb", null, "", null, null, SarifSeverity.ERROR)
    // = and - at the start get a leading apostrophe, the newline gets the message quoted, and the
    // null line and column become empty fields; substringAfter drops the header row.
    assertEquals("'=cmd,'-R1,error,\"a\nb\",,,,false\n", SarifExportUtil.toCsv(listOf(entry)).substringAfter('\n'))
  }

  @Test
  fun `suppression comments carry the rule and a one-line justification, and each tool finds its writer`() {
    // Double quotes in the justification become single quotes and the line break a space, and the
    // result is wrapped in double quotes.
    assertEquals("// parasoft-suppress R1 \"it's 'ok' now\"", ParasoftSuppressionWriter.buildSuppressionComment("R1", "it's \"ok\"\nnow"))
    // A blank justification leaves only the rule.
    assertEquals("// parasoft-suppress R1", ParasoftSuppressionWriter.buildSuppressionComment("R1", " "))
    assertEquals("// coverity[NULL_RETURNS] checked", CoveritySuppressionWriter.buildSuppressionComment("NULL_RETURNS", "checked"))
    assertEquals("// coverity[NULL_RETURNS]", CoveritySuppressionWriter.buildSuppressionComment("NULL_RETURNS", ""))
    // A tool name that carries more than the tool's own name still finds its writer; an unrelated
    // name finds none.
    assertSame(ParasoftSuppressionWriter, SarifSuppressionWriters.findFor("Parasoft C++test"))
    assertSame(CoveritySuppressionWriter, SarifSuppressionWriters.findFor("Coverity Scan"))
    assertNull(SarifSuppressionWriters.findFor("ESLint"))
  }
}
