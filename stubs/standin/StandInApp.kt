// Stand-in for the IDE platform: the host program. It reads each META-INF/plugin.xml on the class path, creates what
// the plug-ins register, and opens and closes projects. It is not the IDE, only the part of it that the plug-in needs.
package standin

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewPanelProvider
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.children
import com.intellij.openapi.editor.FileDropHandler
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypeFactory
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import java.util.Locale
import java.util.ResourceBundle
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object StandInApp {
  internal var plugins: Map<PluginId, IdeaPluginDescriptor> = emptyMap()
  internal var notificationGroups: Map<String, NotificationGroup> = emptyMap()
  internal var actionManager = ActionManager()
  internal var fileTypeManager = FileTypeManager()
  internal var fileDropHandlers: List<FileDropHandler> = emptyList()
  private var extensions: Map<String, List<Class<*>>> = emptyMap()

  /** The popup menu last shown while there is no display to show it on. */
  internal var headlessPopup: JPopupMenu? = null

  /** Updates the toolbars and tab titles of the open projects, as the IDE does while it runs. */
  private val uiTimer = Timer(500) { ProjectManager.getInstance().openProjects.forEach { it.host.refresh() } }

  /** Loads the plug-ins that [loader] finds; those whose id is in [disabled] are known but not loaded. */
  fun loadPlugins(loader: ClassLoader = StandInApp::class.java.classLoader, disabled: Set<String> = emptySet()) {
    val plugins = LinkedHashMap<PluginId, IdeaPluginDescriptor>()
    val groups = HashMap<String, NotificationGroup>()
    val extensions = HashMap<String, MutableList<Class<*>>>()
    val actions = ActionManager()
    // Only the id, resource-bundle, extensions and actions elements are read, and a descriptor's
    // dependencies, includes and optional configuration files are ignored, unlike in the IDE.
    for (url in loader.getResources("META-INF/plugin.xml")) {
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      val id = PluginId.getId(root.children("id").single().textContent.trim())
      plugins[id] = IdeaPluginDescriptor(id.idString !in disabled)
      if (id.idString in disabled) continue
      val bundle = root.children("resource-bundle").firstOrNull()
        ?.let { ResourceBundle.getBundle(it.textContent.trim(), Locale.getDefault(), loader) }
      for (extension in root.children("extensions").flatMap { it.children(null) }) {
        if (extension.tagName == "notificationGroup") groups[extension.getAttribute("id")] = NotificationGroup()
        else extensions.getOrPut(extension.tagName) { ArrayList() } += loader.loadClass(extension.getAttribute("implementation"))
      }
      for (element in root.children("actions").flatMap { it.children("action") }) {
        val action = loader.loadClass(element.getAttribute("class")).getDeclaredConstructor().newInstance() as AnAction
        val actionId = element.getAttribute("id")
        action.templatePresentation.text = element.getAttribute("text").ifEmpty { bundle?.getString("action.$actionId.text") }
        action.templatePresentation.description =
          element.getAttribute("description").ifEmpty { bundle?.getString("action.$actionId.description") }
        element.children("add-to-group").forEach { actions.groups.getOrPut(it.getAttribute("group-id")) { DefaultActionGroup() }.add(action) }
      }
    }
    this.plugins = plugins
    this.extensions = extensions
    notificationGroups = groups
    actionManager = actions
    fileDropHandlers = instances(null, "fileDropHandler")
    fileTypeManager = FileTypeManager().also { manager -> instances<FileTypeFactory>(null, "fileTypeFactory").forEach { it.createFileTypes(manager) } }
    uiTimer.start()
  }

  /** Opens [dir] as a project: its highlighting passes and Problems view tabs, then its startup activities. */
  fun openProject(dir: Path): Project = onEdt {
    val project = Project(dir.toAbsolutePath().normalize().toString())
    ProjectManager.getInstance().openProjects += project
    instances<TextEditorHighlightingPassFactoryRegistrar>(project, "highlightingPassFactory")
      .forEach { it.registerHighlightingPassFactory(project.host.editors.passRegistrar, project) }
    instances<ProblemsViewPanelProvider>(project, "problemsViewPanelProvider").forEach { provider -> provider.create()?.let(project.host::addTab) }
    instances<ProjectActivity>(project, "postStartupActivity").forEach { project.scope.launch { it.execute(project) } }
    project
  }

  /** Saves the documents and the project's state, then disposes the project. */
  fun closeProject(project: Project) = onEdt {
    FileDocumentManager.getInstance().saveAllDocuments()
    project.saveState()
    project.scope.cancel()
    ProjectManager.getInstance().openProjects -= project
    Disposer.dispose(project)
  }

  internal fun notify(project: Project?, notification: Notification) {
    // Every notification is also printed to standard error, which the IDE does not do.
    System.err.println("[${notification.type}] ${notification.title}: ${notification.content}")
    (project ?: ProjectManager.getInstance().openProjects.firstOrNull())?.host?.show(notification)
  }

  /**
   * Every call builds fresh instances, where the IDE creates each extension once and hands the
   * same object out again.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> instances(project: Project?, extension: String): List<T> = extensions[extension].orEmpty().map { type ->
    val withProject = type.declaredConstructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
    (if (project != null && withProject != null) withProject.newInstance(project) else type.getDeclaredConstructor().newInstance()) as T
  }
}

internal fun <T> onEdt(block: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}
