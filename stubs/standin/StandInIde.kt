// Stand-in for the IDE platform: the host program's start and its one window, with the editor area, the Problems
// tool window, a File and a Tools menu, and a status line for notifications.
package standin

import com.intellij.openapi.actionSystem.fillMenu
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import kotlin.system.exitProcess

/** Starts the host on the project directory given as the first argument, or the current directory. */
fun main(args: Array<String>) {
  StandInApp.loadPlugins()
  val project = StandInApp.openProject(Path.of(args.firstOrNull() ?: "."))
  SwingUtilities.invokeLater { ProjectWindow(project).isVisible = true }
}

private class ProjectWindow(private val project: Project) : JFrame("SARIF viewer on the IDE stand-in - ${project.basePath}") {
  private val status = JLabel(" ")

  init {
    project.host.frame = this
    rootPane.putClientProperty(Project::class.java, project)
    jMenuBar = JMenuBar().apply {
      add(JMenu("File").apply {
        add(JMenuItem("Open...").apply {
          addActionListener {
            FileChooser.chooseFiles(FileChooserDescriptor().apply { title = "Open" }, project, null) { files ->
              files.forEach(project.host::openFile)
            }
          }
        })
        add(JMenuItem("Exit").apply { addActionListener { close() } })
      })
      add(JMenu("Tools").apply {
        val refresh = StandInApp.actionManager.groups["ToolsMenu"]?.let { fillMenu(this, it) { project } } ?: {}
        addMenuListener(object : MenuListener {
          override fun menuSelected(e: MenuEvent) = refresh()
          override fun menuDeselected(e: MenuEvent) = Unit
          override fun menuCanceled(e: MenuEvent) = Unit
        })
      })
    }
    contentPane = JPanel(BorderLayout()).apply {
      add(JSplitPane(JSplitPane.VERTICAL_SPLIT, project.host.editors.area, project.host.problemsView).apply { resizeWeight = 0.55 })
      add(status, BorderLayout.SOUTH)
    }
    // Notifications only set this one status line, each replacing the last, unlike the IDE, which
    // shows them as balloons and keeps them in its notifications tool window.
    project.host.onNotification = {
      status.text = "${it.type}: ${it.title}: ${it.content}"
      status.foreground = if (it.type.name == "INFORMATION") Color.DARK_GRAY else Color.RED.darker()
    }
    defaultCloseOperation = DO_NOTHING_ON_CLOSE
    addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = close()
    })
    setSize(1100, 800)
  }

  /**
   * Closing the window ends the whole process, where the IDE, on closing its last project, shows
   * its welcome screen by default.
   */
  private fun close() {
    StandInApp.closeProject(project)
    dispose()
    exitProcess(0)
  }
}
