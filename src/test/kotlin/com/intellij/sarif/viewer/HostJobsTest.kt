/*
 * Exercises the plug-in through the host's entry points: the Tools menu, File Open, drag and drop,
 * file-type registration, toolbar buttons, filter and view menus, code-flow rows, the row popup,
 * type-to-find and state kept across a reopen. Each test starts from the same src/A.kt and imports
 * reports built with the JSON helpers. It then compares the tree's rows, the service's model and
 * state, open editors or notifications.
 */
package com.intellij.sarif.viewer

import com.intellij.openapi.actionSystem.fillMenu
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.sarif.viewer.filetype.SarifFileType
import com.intellij.sarif.viewer.suppression.SarifSuppressionService
import java.awt.datatransfer.DataFlavor
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JMenu
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import standin.StandInApp

class HostJobsTest : HostTest() {
  @BeforeEach
  fun source() {
    write("src/A.kt", "fun a() {\n  val x = 1\n}\n")
  }

  private fun sample(name: String = "a.sarif", tool: String = "Lint") =
    write(name, report(run(tool, result("R1", "error", "src/A.kt", 1, 1), result("R2", "warning", "src/A.kt", 2))))

  @Test
  fun `Tools - Import SARIF imports the chosen SARIF files, and nothing when none of them is one`() {
    val notes = write("notes.txt", "")
    // Builds the Tools menu from the host's registered ToolsMenu group, so the action is found by
    // its item text.
    val tools = JMenu().also { menu -> edt { fillMenu(menu, StandInApp.actionManager.groups.getValue("ToolsMenu")) { project }() } }
    val importItem = tools.menuComponents.filterIsInstance<AbstractButton>().single { it.text == "Import SARIF..." }
    // notes.txt is not a SARIF file, so only the two reports are imported.
    chooseInFileChooser(sample("a.sarif", "Lint"), sample("b.sarif.json", "Scan"), notes)
    click(importItem)
    assertEquals(
      listOf("Lint a.sarif 2 problems", "  R1 1 problem", "  R2 1 problem", "Scan b.sarif.json 2 problems", "  R1 1 problem", "  R2 1 problem"),
      rows(),
    )
    // Four findings over two reports, none of them suppressed, give the tab title SARIF 4.
    assertEquals("SARIF 4", tab.getName(0))
    chooseInFileChooser(notes)
    click(importItem)
    // Choosing only the text file changes neither the remembered paths nor the entries.
    assertEquals(2, service.getState().importedPaths.size)
    assertEquals(4, service.model.entries.size)
  }

  @Test
  fun `File - Open on a sarif json file imports it and selects the SARIF tab, other files open in the editor`() {
    edt {
      project.host.problemsView.addTab("Other", JPanel())
      // Moves the selection off the SARIF tab, so the open below has to select it again.
      project.host.problemsView.selectedIndex = 1
      project.host.openFile(file(sample("scan.sarif.json")))
      project.host.openFile(file(write("settings.json", "{}")))
    }
    awaitIdle()
    assertEquals(0, project.host.problemsView.selectedIndex)
    assertEquals(2, service.model.entries.size)
    // The report is imported rather than opened, so only the plain JSON file gets an editor.
    assertEquals(listOf("settings.json"), project.host.editors.open.map { it.file.name })
  }

  @Test
  fun `SARIF files get their type only while no enabled Qodana plug-in is loaded`() {
    // Writes a plugin.xml with the plug-in id that the file type checks for, and loads it through
    // its own class loader.
    val plugin = Files.createDirectories(dir.resolve("qodana/META-INF")).resolve("plugin.xml")
    Files.writeString(plugin, "<idea-plugin><id>org.intellij.qodana</id></idea-plugin>")
    val loader = URLClassLoader(arrayOf(dir.resolve("qodana").toUri().toURL()), javaClass.classLoader)
    StandInApp.loadPlugins(loader)
    // While that plug-in is loaded and enabled, .sarif stays an unknown type.
    assertSame(UnknownFileType.INSTANCE, FileTypeManager.getInstance().getFileTypeByFileName("a.sarif"))
    StandInApp.loadPlugins(loader, disabled = setOf("org.intellij.qodana"))
    // Once that plug-in is disabled, the file type applies again, here to a .sarif-v2.json name.
    assertSame(SarifFileType, FileTypeManager.getInstance().getFileTypeByFileName("a.sarif-v2.json"))
  }

  @Test
  fun `SARIF files dropped on the editor area or the tree are imported, and other drops are left to the host`() {
    val report = sample()
    val source = dir.resolve("src/A.kt")
    // A drop made only of non-SARIF files is refused by the tree.
    assertFalse(drop(tree, source))
    // A mixed drop on the editor area imports the report and opens neither file.
    assertTrue(drop(project.host.editors.area, report, source))
    assertEquals(2, service.model.entries.size)
    assertTrue(project.host.editors.open.isEmpty())
    // The non-SARIF file dropped alone is left to the host, which opens it in an editor.
    drop(project.host.editors.area, source)
    assertEquals(listOf("A.kt"), project.host.editors.open.map { it.file.name })
    edt { service.clear() }
    assertTrue(drop(tree, report))
    assertEquals(2, service.model.entries.size)
  }

  @Test
  fun `Clear All and Reimport are enabled while reports are imported, Clear All also drops a read still running, and Reimport warns of a deleted report`() {
    val report = sample()
    import(report)
    edt { project.host.refresh() }
    assertTrue(button("Clear All").isEnabled && button("Reimport").isEnabled)
    click(button("Clear All"))
    assertEquals(emptyList<String>(), rows())
    assertFalse(button("Clear All").isEnabled || button("Reimport").isEnabled)
    // importPaths is called without awaiting, so Clear All runs while the read may still be going;
    // the empty rows show that its results are dropped.
    service.importPaths(listOf(report))
    click(button("Clear All"))
    assertEquals(emptyList<String>(), rows())
    import(report)
    Files.delete(report)
    // The report was deleted after its import, so Reimport gives a warning and leaves no entries.
    click(button("Reimport"))
    assertEquals(listOf("The file $report no longer exists."), warnings)
    assertTrue(service.model.entries.isEmpty())
  }

  @Test
  fun `the severity filter and the view options change what the tree shows`() {
    val suppressed = """, "suppressions": [{"kind": "external"}]"""
    import(write("a.sarif", report(run("Lint", result("R1", "error", "src/A.kt", 1), result("R2", "warning", "src/A.kt", 2), result("R3", "note", "src/A.kt", 3, extra = suppressed)))))
    assertEquals("SARIF 2", tab.getName(0))
    // Checking Error hides the error R1; the suppressed R3 stays hidden until Show Suppressed is
    // on.
    click(menuItem("Filter by Severity", "Error"))
    assertEquals(listOf("Lint a.sarif 1 problem", "  R2 1 problem"), rows())
    click(menuItem("View Options", "Show Suppressed"))
    assertEquals(listOf("Lint a.sarif 2 problems", "  R2 1 problem", "  R3 1 problem"), rows())
    // Grouping by file puts the file name and its real directory on top.
    click(menuItem("View Options", "File"))
    assertEquals(listOf("A.kt ${dir.toRealPath()}/src 2 problems", "  R2 1 problem", "  R3 1 problem"), rows())
    // Grouping by rule puts each rule on top, with the tool and report under it.
    click(menuItem("View Options", "Rule"))
    assertEquals(listOf("R2 1 problem", "  Lint a.sarif 1 problem", "R3 1 problem", "  Lint a.sarif 1 problem"), rows())
  }

  @Test
  fun `a location expands to its code flows, an unlabelled single flow or thread flow flattened`() {
    // One unlabelled code flow with one thread flow: its steps sit straight under the location.
    val single = """, "codeFlows": [{"threadFlows": [{"locations": [${step("src/A.kt", 1, "read")}, ${step("src/A.kt", 2, "write")}]}]}]"""
    // A labelled code flow is shown by its message and an unlabelled one by its position, Flow 2.
    // Thread flows under it show their message or Thread flow with their position, plus a step
    // count.
    val several = """, "codeFlows": [{"message": {"text": "taint"}, "threadFlows": [{"locations": [${step("src/A.kt", 1, "read")}]}]},
      {"threadFlows": [{"message": {"text": "main"}, "locations": [${step("src/A.kt", 1, "read")}]}, {"locations": [${step("src/A.kt", 2, "write")}]}]}]"""
    import(write("a.sarif", report(run("Lint", result("R1", "error", "src/A.kt", 1, 1, extra = single), result("R2", "error", "src/A.kt", 2, extra = several)))))
    expandAll()
    assertEquals(
      listOf(
        "Lint a.sarif 2 problems", "  R1 1 problem", "    R1 found A.kt:1:1", "      read A.kt:1", "      write A.kt:2",
        "  R2 1 problem", "    R2 found A.kt:2", "      taint", "        read A.kt:1", "      Flow 2",
        "        main 1 step", "          read A.kt:1", "        Thread flow 2 1 step", "          write A.kt:2",
      ),
      rows(),
    )
  }

  @Test
  fun `the row popup copies the problem description, and typing in the tree finds rows`() {
    import(sample())
    expandAll()
    // Typing R then 2 selects the first row whose text starts with R2.
    press('R', '2')
    assertEquals("R2 1 problem", TreeRenderText.of(tree, tree.selectionPath!!))
    selectRow("R1 found")
    edt {
      val bounds = tree.getRowBounds(tree.leadSelectionRow)
      // A right-button press with the popup-trigger flag set, inside the selected row's bounds,
      // opens the row popup.
      tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 1, InputEvent.BUTTON3_DOWN_MASK, bounds.x + 2, bounds.y + 2, 1, true, MouseEvent.BUTTON3))
    }
    val copy = StandInApp.headlessPopup!!.components.filterIsInstance<AbstractButton>().single { it.text == "Copy Problem Description" }
    click(copy)
    // The copied text is the tool in brackets, the rule, the message, and the real path with the
    // line.
    assertEquals("[Lint] R1: R1 found (${dir.toRealPath()}/src/A.kt:1)", CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor))
  }

  @Test
  fun `a new start on the same directory brings back the reports that still exist and the local suppressions`() {
    val kept = sample("a.sarif", "Lint")
    val deleted = sample("b.sarif", "Scan")
    import(kept, deleted)
    val entry = service.model.entries.first()
    // Suppresses the first entry, R1 of the Lint report, through the suppression service.
    SarifSuppressionService.getInstance(project).suppress(entry)
    StandInApp.closeProject(project)
    // The report is deleted while the project is closed, so the reopen has to skip it.
    Files.delete(deleted)
    // project is reassigned, so service, tab and tree now refer to the reopened project.
    project = StandInApp.openProject(dir)
    awaitIdle()
    assertEquals(setOf("Lint"), service.model.entries.map { it.toolName }.toSet())
    assertTrue(SarifSuppressionService.getInstance(project).isLocallySuppressed(entry))
    // R1 stays hidden because its local suppression survived the reopen.
    assertEquals(listOf("Lint a.sarif 1 problem", "  R2 1 problem"), rows())
  }
}

