/*
 * Checks import end to end inside a host project: entries built from a real report, warnings for
 * reports that fail to load, the schema validator's result, and the CSV and JSON export. Reports
 * are written under the temporary directory and imported with HostTest.import. The assertions read
 * the service's model and the notification texts.
 */
package com.intellij.sarif.viewer

import com.google.gson.JsonParser
import com.intellij.sarif.viewer.export.SarifExportUtil
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifSeverity
import com.intellij.sarif.viewer.parser.SarifSchemaValidator
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportTest : HostTest() {
  @Test
  fun `a report with two runs gives an entry for each result, with its severity, place, suppression and flows`() {
    write("src/Main.java", "class Main {\n  void m() {}\n}\n")
    // The URIs are relative to the report's directory, out/, so ../src/Main.java names the
    // project's src/Main.java.
    val flow = """, "codeFlows": [{"threadFlows": [{"locations": [${step("../src/Main.java", 1, "source")}, ${step("../src/Main.java", 2, "sink")}]}]}]"""
    val path = write("out/scan.sarif", report(
      run("Lint", result("L1", "error", "../src/Main.java", 2, 3), result("L2", "note", "../src/Main.java", 1, extra = """, "suppressions": [{"kind": "inSource"}]""")),
      run("Flow", result("F1", "warning", "../src/Main.java", 2, extra = flow), result("F2", "none", null)),
    ))
    import(path)
    val main = dir.resolve("src/Main.java").toRealPath()
    // There is one entry per result, in run order. F2 has no location, so it has no path, line or
    // column; only the inSource suppression sets isSuppressed.
    assertEquals(
      listOf("Lint L1 ERROR $main 2 3 false", "Lint L2 NOTE $main 1 null true", "Flow F1 WARNING $main 2 null false", "Flow F2 NONE null null null false"),
      service.model.entries.map { "${it.toolName} ${it.ruleId} ${it.severity} ${it.filePath} ${it.line} ${it.column} ${it.isSuppressed}" },
    )
    // The third entry is F1, the one carrying the flow.
    val threadFlow = service.model.entries[2].flows.single().threadFlows.single()
    assertEquals(listOf("source" to 1, "sink" to 2), threadFlow.steps.map { it.message to it.line })
  }

  @Test
  fun `a missing, a malformed and a schema-invalid report each warn and add nothing, and the valid one still loads`() {
    val gone = dir.resolve("gone.sarif")
    val malformed = write("bad.sarif", """{"version": """)
    val invalid = write("invalid.sarif", """{"version": "2.1.0", "runs": [{"tool": {"driver": {}}}]}""")
    import(gone, malformed, invalid, write("ok.sarif", report(run("Lint", result("L1", "error", null)))))
    assertEquals(listOf("L1"), service.model.entries.map { it.ruleId })
    // There is one warning per failing report, in the order the paths were given.
    assertEquals(3, warnings.size)
    assertEquals("The file $gone does not exist.", warnings[0])
    assertTrue(warnings[1].startsWith("The file $malformed is not valid JSON: End of input"))
    // The driver lacks its required name; the count in brackets is the total number of violations.
    assertEquals("The file $invalid does not follow the SARIF 2.1.0 schema (1 errors): /runs/0/tool/driver: required property 'name' not found", warnings[2])
  }

  @Test
  fun `schema validation passes a valid report and keeps the first five of an invalid report's violations`() = runBlocking {
    // validate suspends, hence runBlocking; Valid is a single object, so assertSame holds.
    assertSame(SarifSchemaValidator.Result.Valid, SarifSchemaValidator.validate(write("ok.sarif", report(run("Lint", result("R", "note", "a.kt", 1, 1)))), project))
    // Six results with the unknown level fatal give six violations, of which errors keeps five.
    val invalid = write("bad.sarif", report(run("Lint", *Array(6) { result("R$it", "fatal", null) })))
    val result = SarifSchemaValidator.validate(invalid, project) as SarifSchemaValidator.Result.Invalid
    assertEquals(6, result.totalCount)
    assertEquals("/runs/0/results/0/level: does not have a value in the enumeration [\"none\", \"note\", \"warning\", \"error\"]", result.errors.first())
    assertEquals(5, result.errors.size)
  }

  @Test
  fun `export gives each entry's fields as CSV and JSON`() {
    val entry = SarifEntry("Lint", "R1", "say \"hi\", twice", null, "src/a.kt", 3, 7, SarifSeverity.WARNING, isSuppressed = true)
    // The message's quotes are doubled and the field is quoted because it holds a comma. Severity
    // is written in lower case, and the File column takes the display path, not the null file
    // path.
    assertEquals(
      "Tool,Rule,Severity,Message,File,Line,Column,Suppressed\nLint,R1,warning,\"say \"\"hi\"\", twice\",src/a.kt,3,7,true\n",
      SarifExportUtil.toCsv(listOf(entry)),
    )
    val json = JsonParser.parseString(SarifExportUtil.toJson(listOf(entry))).asJsonArray.single().asJsonObject
    assertEquals(listOf("tool", "rule", "severity", "message", "file", "line", "column", "suppressed"), json.keySet().toList())
    assertEquals("say \"hi\", twice", json["message"].asString)
    // A null column keeps its key with a JSON null, so both objects have the same keys.
    val noColumn = JsonParser.parseString(SarifExportUtil.toJson(listOf(entry.copy(column = null)))).asJsonArray.single().asJsonObject
    assertEquals(json.keySet(), noColumn.keySet())
    assertTrue(noColumn["column"].isJsonNull)
  }
}
