/*
 * Shared ground for the host-driven tests: small builders that assemble SARIF JSON from string
 * templates, and HostTest, which opens a project on a fresh temporary directory before each test
 * and closes it after. HostTest's helpers run UI work on the event dispatch thread. They then wait
 * with awaitIdle until the project's coroutines and the event queue are done, so the UI is settled
 * before the next assertion. Tree rows are read back as the text the renderer draws.
 */
package com.intellij.sarif.viewer

import com.intellij.notification.Notification
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.sarif.viewer.service.SarifViewerProjectService
import com.intellij.sarif.viewer.ui.SarifProblemsViewTab
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.TransferHandler
import javax.swing.tree.TreePath
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import standin.StandInApp
import standin.descendants

fun report(vararg runs: String) = """{"version": "2.1.0", "runs": [${runs.joinToString()}]}"""

fun run(tool: String, vararg results: String) = """{"tool": {"driver": {"name": "$tool"}}, "results": [${results.joinToString()}]}"""

/**
 * For example, result("R1", "error", "src/A.kt", 2, 9) gives a region of startLine 2 and
 * startColumn 9. A null uri drops the locations member, and extra is appended after the message,
 * so it must begin with a comma.
 */
fun result(rule: String, level: String, uri: String?, line: Int? = null, column: Int? = null, message: String = "$rule found", extra: String = ""): String {
  val region = listOfNotNull(line?.let { "\"startLine\": $it" }, column?.let { "\"startColumn\": $it" }).joinToString()
  val location = uri?.let { """"locations": [{"physicalLocation": {"artifactLocation": {"uri": "$it"}, "region": {$region}}}],""" }.orEmpty()
  return """{"ruleId": "$rule", "level": "$level", $location "message": {"text": "$message"} $extra}"""
}

fun step(uri: String, line: Int, message: String) =
  """{"location": {"message": {"text": "$message"}, "physicalLocation": {"artifactLocation": {"uri": "$uri"}, "region": {"startLine": $line}}}}"""

/** A project of the stand-in host, opened on a temporary directory with the plug-in loaded from its plugin.xml. */
abstract class HostTest {
  @TempDir
  lateinit var dir: Path
  lateinit var project: Project

  /**
   * These are getters, so they follow project when a test reopens it.
   */
  val service get() = project.getService(SarifViewerProjectService::class.java)
  /**
   * The SARIF tab is expected at index 0 of the problems view.
   */
  val tab get() = project.host.problemsView.getComponentAt(0) as SarifProblemsViewTab
  val tree get() = descendants(tab).filterIsInstance<JTree>().single()
  val warnings get() = project.host.notifications.map(Notification::content)

  @BeforeEach
  fun open() {
    StandInApp.loadPlugins()
    project = StandInApp.openProject(dir)
    awaitIdle()
  }

  @AfterEach
  fun close() {
    // Tests that close the project themselves leave it disposed.
    if (!project.isDisposed) StandInApp.closeProject(project)
  }

  fun write(name: String, text: String): Path = dir.resolve(name).also {
    Files.createDirectories(it.parent)
    Files.writeString(it, text)
  }

  fun file(path: Path) = LocalFileSystem.getInstance().findFileByNioFile(path)!!

  /** Waits until the project's coroutines have ended and the event queue has run dry. */
  fun awaitIdle() = repeat(4) {
    // A CompletableJob, such as one made with Job(), stays active until completed, so joining it
    // could wait forever; its children are joined instead.
    fun Job.running(): List<Job> = children.toList().flatMap { if (it is CompletableJob) it.running() else listOf(it) }
    runBlocking { project.scope.coroutineContext[Job]!!.running().joinAll() }
    // Lets queued EDT work run; the loop repeats because that work and the coroutines can start
    // each other.
    SwingUtilities.invokeAndWait {}
  }

  fun <T> edt(block: () -> T): T {
    var value: Result<T>? = null
    // runCatching keeps a failure inside block, such as a failed assertion, so getOrThrow rethrows
    // it on the test thread.
    SwingUtilities.invokeAndWait { value = runCatching(block) }
    return value!!.getOrThrow()
  }

  fun import(vararg paths: Path) {
    service.importPaths(paths.toList())
    awaitIdle()
  }

  /** The tree's rows as their texts, each indented by two spaces a level. */
  fun rows(): List<String> = edt {
    (0 until tree.rowCount).map { row ->
      val path = tree.getPathForRow(row)
      "  ".repeat(path.pathCount - 2) + TreeRenderText.of(tree, path)
    }
  }

  fun selectRow(text: String) = edt {
    // Picks the first row whose text starts with text; a call where no row matches throws.
    val row = (0 until tree.rowCount).first { TreeRenderText.of(tree, tree.getPathForRow(it)).startsWith(text) }
    tree.setSelectionRow(row)
  }

  fun expandAll() = edt {
    var row = 0
    // rowCount is read again on each pass, so rows added by an expansion are expanded too.
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  /**
   * Menus are AbstractButtons as well, so a JMenu with the same text is skipped.
   */
  fun button(text: String) = descendants(tab).filterIsInstance<AbstractButton>().first { it !is JMenu && it.text == text }

  fun menuItem(menu: String, item: String) = descendants(tab).filterIsInstance<JMenu>().single { it.text == menu }
    .menuComponents.filterIsInstance<AbstractButton>().first { it.text == item }

  /** Clicks [button] once the host's UI timer would have brought the toolbars up to date. */
  fun click(button: AbstractButton) {
    edt {
      project.host.refresh()
      button.doClick()
    }
    awaitIdle()
  }

  /** Hands key events to the tree's key listeners, as Swing does for the focused component. */
  fun press(vararg keys: Char) {
    edt {
      for (key in keys) {
        // A newline is given the key code VK_ENTER, so listeners that check the code see Enter;
        // other characters carry only the char.
        val pressed = KeyEvent(tree, KeyEvent.KEY_PRESSED, 1, 0, if (key == '\n') KeyEvent.VK_ENTER else KeyEvent.VK_UNDEFINED, key)
        val typed = KeyEvent(tree, KeyEvent.KEY_TYPED, 1, 0, KeyEvent.VK_UNDEFINED, key)
        // Listeners are called directly, so the tree needs no focus.
        tree.keyListeners.forEach {
          it.keyPressed(pressed)
          it.keyTyped(typed)
        }
      }
    }
    awaitIdle()
  }

  fun chooseInFileChooser(vararg paths: Path) {
    // Chooser calls from now on return these paths, whatever their arguments, until the dialog is
    // set again.
    FileChooser.dialog = { _, _, _ -> paths.toList() }
  }

  fun drop(component: JComponent, vararg files: Path): Boolean = edt {
    // Offers the files only as a java.io.File list, the flavor used for file drops.
    val transferable = object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
      override fun getTransferData(flavor: DataFlavor) = files.map(Path::toFile)
    }
    // Returns whether the component's transfer handler accepted the drop; awaitIdle runs after the
    // EDT call has returned.
    component.transferHandler.importData(TransferHandler.TransferSupport(component, transferable))
  }.also { awaitIdle() }
}

object TreeRenderText {
  /** The row's text as the tree's renderer draws it, markup removed. */
  fun of(tree: JTree, path: TreePath): String {
    // The row is rendered as unselected, collapsed, non-leaf and unfocused; the cast expects the
    // renderer to return a JLabel.
    val label = tree.cellRenderer.getTreeCellRendererComponent(tree, path.lastPathComponent, false, false, false, 0, false) as javax.swing.JLabel
    // Tags are stripped and two entities decoded, so <b>R1</b> found reads R1 found.
    return label.text.replace(Regex("<[^>]*>"), "").replace("&#39;", "'").replace("&amp;", "&")
  }
}
