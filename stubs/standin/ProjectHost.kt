// Stand-in for the IDE platform: the host's part of an open project: its Problems tool window, its editor area with
// the highlighting daemon, and its notifications.
package standin

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewTab
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FileDropEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.INativeFileType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.event.InputEvent
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.TransferHandler
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ProjectHost(private val project: Project) {
  val problemsView = JTabbedPane().apply { putClientProperty(Project::class.java, project) }
  val editors = Editors(project)
  val notifications = CopyOnWriteArrayList<Notification>()
  var frame: JFrame? = null
  var onNotification: (Notification) -> Unit = {}

  fun addTab(tab: ProblemsViewTab) {
    problemsView.addTab(tab.getName(0), tab as Component)
    if (tab is Disposable) Disposer.register(project, tab)
  }

  /** Opens [file] as the IDE does: a file of a native type is handed to its type, any other goes to the editor. */
  fun openFile(file: VirtualFile) {
    val type = FileTypeManager.getInstance().getFileTypeByFileName(file.name)
    if (type is INativeFileType) type.openFileInAssociatedApplication(project, file) else editors.open(file, 0, 0)
  }

  fun show(notification: Notification) {
    notifications += notification
    SwingUtilities.invokeLater { onNotification(notification) }
  }

  /** Brings the tab titles and toolbars of the Problems view up to date. */
  fun refresh() {
    for (i in 0 until problemsView.tabCount) {
      (problemsView.getComponentAt(i) as? ProblemsViewTab)?.let { problemsView.setTitleAt(i, it.getName(0)) }
    }
    descendants(problemsView).forEach { ((it as? JComponent)?.getClientProperty(ActionToolbar::class.java) as? ActionToolbar)?.refresh() }
  }
}

internal fun descendants(container: Container): List<Component> =
  container.components.flatMap { listOf(it) + if (it is Container) descendants(it) else emptyList() }

/** The editor area: open editors, the highlights of the passes, and file drops. */
internal class Editors(private val project: Project) {
  val area = JTabbedPane().apply { putClientProperty(Project::class.java, project) }
  val open = CopyOnWriteArrayList<Editor>()
  val passRegistrar = TextEditorHighlightingPassRegistrar()
  private val highlights = IdentityHashMap<Document, MutableMap<Int, List<HighlightInfo>>>()
  private val restartPending = AtomicBoolean()

  init {
    area.transferHandler = FileDrop(null)
  }

  /** Opens [file], or brings its editor to the front, with the caret at the 0-based [line] and [column]. */
  fun open(file: VirtualFile, line: Int, column: Int): Editor? {
    val editor = open.firstOrNull { it.file.path == file.path } ?: create(file) ?: return null
    area.selectedComponent = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, editor.component)
    val document = editor.document
    val lineIndex = line.coerceIn(0, document.lineCount - 1)
    editor.component.caretPosition = (document.getLineStartOffset(lineIndex) + column).coerceAtMost(document.getLineEndOffset(lineIndex))
    editor.component.requestFocusInWindow()
    return editor
  }

  private fun create(file: VirtualFile): Editor? {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    val editor = Editor(file, document)
    open += editor
    editor.component.transferHandler = FileDrop(editor.component.transferHandler)
    val listener = object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = restartDaemon()
      override fun removeUpdate(e: DocumentEvent) = restartDaemon()
      override fun changedUpdate(e: DocumentEvent) = restartDaemon()
    }
    document.swing.addDocumentListener(listener)
    Disposer.register(project) { document.swing.removeDocumentListener(listener) }
    area.addTab(file.name, JScrollPane(editor.component))
    editor.showHighlights(highlights[document]?.values?.flatten().orEmpty())
    restartDaemon()
    return editor
  }

  /** Runs the registered passes for every open editor, once for any number of requests before it runs. */
  fun restartDaemon() {
    // Requests that arrive before the queued run starts are merged into one run. All passes of all
    // open editors then run one after another on the event thread. The IDE, by contrast, collects
    // pass information on background threads under a read action.
    if (restartPending.getAndSet(true)) return
    SwingUtilities.invokeLater {
      restartPending.set(false)
      if (!project.isDisposed) open.forEach(::runPasses)
    }
  }

  private fun runPasses(editor: Editor) {
    val file = PsiFile(project, editor.file, editor.document)
    for ((factory, id) in passRegistrar.factories) {
      val pass = factory.createHighlightingPass(file, editor) ?: continue
      pass.id = id
      // Nothing cancels this indicator, so an edit never interrupts a running pass here, while the
      // IDE cancels running passes when the document changes.
      pass.doCollectInformation(ProgressIndicator())
      pass.doApplyInformationToEditor()
    }
  }

  fun setHighlights(document: Document, startOffset: Int, endOffset: Int, infos: Collection<HighlightInfo>, passId: Int) = onEdt {
    val byPass = highlights.getOrPut(document) { HashMap() }
    byPass[passId] = byPass[passId].orEmpty().filterNot { it.startOffset >= startOffset && it.endOffset <= endOffset } + infos
    val all = byPass.values.flatten()
    open.filter { it.document === document }.forEach { it.showHighlights(all) }
  }

  /** Offers dropped files to the plug-ins' drop handlers in turn, else opens them; other data goes to [fallback]. */
  private inner class FileDrop(private val fallback: TransferHandler?) : TransferHandler() {
    override fun canImport(support: TransferSupport) =
      support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || fallback?.canImport(support) == true

    override fun importData(support: TransferSupport): Boolean {
      if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return fallback?.importData(support) == true
      val files = (support.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>().map(File::toPath)
      val event = FileDropEvent(project, files, open.firstOrNull { it.component === support.component })
      project.scope.launch(Dispatchers.EDT) {
        if (StandInApp.fileDropHandlers.none { it.handleDrop(event) }) {
          files.mapNotNull(LocalFileSystem.getInstance()::findFileByNioFile).forEach(project.host::openFile)
        }
      }
      return true
    }

    override fun getSourceActions(c: JComponent) = fallback?.getSourceActions(c) ?: NONE

    override fun exportAsDrag(comp: JComponent, e: InputEvent, action: Int) {
      fallback?.exportAsDrag(comp, e, action)
    }

    override fun exportToClipboard(comp: JComponent, clip: Clipboard, action: Int) {
      fallback?.exportToClipboard(comp, clip, action)
    }
  }
}
