/*
 * Drives imported findings into the editor: highlighting in an open file, placing a finding by
 * column or line, jumping from tree rows to the source, and writing or removing suppression
 * comments. Each test writes a small Java source and a report through the HostTest helpers and
 * imports the report. It then checks editor highlights, tree rows or document text, often acting
 * through the tree's buttons and keys.
 */
package com.intellij.sarif.viewer

import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifSeverity
import com.intellij.sarif.viewer.suppression.ParasoftSuppressionWriter
import com.intellij.sarif.viewer.ui.LocationNode
import com.intellij.ui.SimpleTextAttributes
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandInApp

class EditorJobsTest : HostTest() {
  private val source = "class A {\n    int x = 1;\n\n    void run() { x++; }\n}"
  /**
   * Starts with a comma because result() appends extra straight after the message member.
   */
  private val suppressed = """, "suppressions": [{"kind": "inSource"}]"""

  private fun openEditor(): Editor = edt { project.host.editors.open(file(write("src/A.java", source)), 0, 0)!! }

  /**
   * Each highlight as its covered text, its severity and its tooltip, joined by |.
   */
  private fun Editor.highlighted() = highlights.map { "${document.getText(TextRange(it.startOffset, it.endOffset))}|${it.type.severity}|${it.description}" }

  /**
   * Reads the in-memory document, so edits show before they are saved to disk.
   */
  private fun documentText() = FileDocumentManager.getInstance().getDocument(file(dir.resolve("src/A.java")))!!.text

  @Test
  fun `the findings of an open file are highlighted with their tooltip, the suppressed ones not`() {
    // The editor is open before the import, so the highlights must reach an already open file.
    val editor = openEditor()
    import(write("r.sarif", report(run("Lint", result("R1", "error", "src/A.java", 2, 9), result("R2", "error", "src/A.java", 4, extra = suppressed)))))
    assertEquals(listOf("x|ERROR|Lint: R1 — R1 found"), editor.highlighted())
  }

  @Test
  fun `the pass highlights the token at the column, else the line, and marks findings it can't place not found`() {
    val editor = openEditor()
    import(write("r.sarif", report(run("Lint",
      result("COLUMN", "warning", "src/A.java", 4, 18), result("LINE", "note", "src/A.java", 4), result("PAST", "none", "src/A.java", 2, 40),
      result("BLANK", "error", "src/A.java", 3), result("OUTSIDE", "error", "src/A.java", 9),
    ))))
    assertEquals(
      listOf("x|WARNING|Lint: COLUMN — COLUMN found", "void run() { x++; }|INFORMATION|Lint: LINE — LINE found", "int x = 1;|WEAK WARNING|Lint: PAST — PAST found"),
      editor.highlighted(),
    )
    expandAll()
    assertEquals("SARIF 3", tab.getName(0))
    assertEquals(
      listOf("BLANK found Problem not found", "COLUMN found A.java:4:18", "LINE found A.java:4:5", "OUTSIDE found Problem not found", "PAST found A.java:2:5"),
      rows().map(String::trim).filter { it.contains(" found") },
    )
  }

  @Test
  fun `Enter on a location or a double-click on a flow step opens its file there, and a missing file shows a warning and opens nothing`() {
    write("src/A.java", source)
    val flow = """, "codeFlows": [{"threadFlows": [{"locations": [${step("src/A.java", 2, "assigned")}]}]}]"""
    import(write("r.sarif", report(run("Lint", result("R1", "error", "src/A.java", 4, 10, extra = flow), result("R2", "error", "src/Gone.java", 1)))))
    expandAll()
    selectRow("R1 found")
    press('\n')
    val editor = project.host.editors.open.single()
    assertEquals(source.indexOf("void") + 5, editor.component.caretPosition)
    selectRow("assigned")
    // A click event with a click count of 2, the double-click a flow step reacts to.
    edt { tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 1, InputEvent.BUTTON1_DOWN_MASK, 0, 0, 2, false, MouseEvent.BUTTON1)) }
    awaitIdle()
    assertEquals(source.indexOf("    int"), editor.component.caretPosition)
    selectRow("R2 found")
    press('\n')
    // The missing file turns the row's icon into the warning icon, and no second editor opens.
    assertSame(AllIcons.General.Warning, (tree.selectionPath!!.lastPathComponent as LocationNode).icon)
    assertEquals(1, project.host.editors.open.size)
  }

  @Test
  fun `Suppress writes the tool's comment above the finding, Unsuppress removes it, and the file keeps it once saved`() {
    val path = write("src/A.java", source)
    import(write("r.sarif", report(run("Parasoft Jtest", result("NP", "error", "src/A.java", 4, 10)), run("Coverity", result("DEAD", "warning", "src/A.java", 2)), run("Lint", result("L", "note", "src/A.java", 1)))))
    expandAll()
    selectRow("L found")
    edt { project.host.refresh() }
    // For the third run's finding, whose tool matches no writer, Suppress stays disabled.
    assertFalse(button("Suppress").isEnabled)
    selectRow("NP found")
    click(button("Suppress"))
    assertEquals("    // parasoft-suppress NP \"Suppressed from the SARIF viewer\"", documentText().lines()[3])
    assertTrue(rows().none { it.contains("NP found") })
    click(menuItem("View Options", "Show Suppressed"))
    expandAll()
    selectRow("NP found")
    // A suppressed finding is hidden until Show Suppressed is on, and then drawn struck out.
    assertEquals(SimpleTextAttributes.STYLE_STRIKEOUT, (tree.selectionPath!!.lastPathComponent as LocationNode).textAttributes.style)
    click(button("Unsuppress"))
    assertEquals(source, documentText())
    selectRow("DEAD found")
    click(button("Suppress"))
    StandInApp.closeProject(project)
    assertEquals("    // coverity[DEAD] Suppressed from the SARIF viewer", Files.readString(path).lines()[1])
  }

  @Test
  fun `comments go above the first line or a last line without line break, and only the rule's own comment is removed`() {
    val path = write("src/B.java", "first();\n  last();")
    fun entry(line: Int, rule: String) = SarifEntry("Parasoft", rule, "m", path.toRealPath(), "src/B.java", line, null, SarifSeverity.ERROR)
    val document = FileDocumentManager.getInstance().getDocument(file(path))!!
    edt {
      assertTrue(ParasoftSuppressionWriter.writeSuppressionComment(project, entry(1, "R1"), ""))
      assertTrue(ParasoftSuppressionWriter.writeSuppressionComment(project, entry(3, "R2"), ""))
      assertFalse(ParasoftSuppressionWriter.writeSuppressionComment(project, entry(6, "R3"), ""))
    }
    assertEquals("// parasoft-suppress R1\nfirst();\n  // parasoft-suppress R2\n  last();", document.text)
    edt {
      // The asserts show that removal accepts the rule's comment on the given line or on the line
      // above it, and refuses another rule's comment.
      assertFalse(ParasoftSuppressionWriter.removeSuppressionComment(project, entry(3, "R1")))
      assertTrue(ParasoftSuppressionWriter.removeSuppressionComment(project, entry(4, "R2")))
      assertTrue(ParasoftSuppressionWriter.removeSuppressionComment(project, entry(1, "R1")))
    }
    assertEquals("first();\n  last();", document.text)
    edt {
      document.insertString(document.textLength, "\n// parasoft-suppress R4")
      assertTrue(ParasoftSuppressionWriter.removeSuppressionComment(project, entry(3, "R4")))
    }
    assertEquals("first();\n  last();\n", document.text)
  }
}
