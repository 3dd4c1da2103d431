/*
 * Shows the results of imported SARIF reports as a tree inside a Problems view tab, with toolbar
 * filters, grouping options, suppress and unsuppress actions, a popup menu and drag-and-drop
 * import. Each rebuild starts in updateTree: the service's model is filtered by the active
 * severities and the suppression toggle, local suppressions are applied, and the entries are
 * grouped by tool, rule or file. The grouping fills an IdentityHashMap from parent node to child
 * list, which SarifTreeModel.replaceChildren takes in one call; the tree sees that model through
 * an AsyncTreeModel. Group nodes are reused by identity key between rebuilds, while location and
 * flow nodes are rebuilt each time. The top-level functions build code-flow subtrees, pick a row
 * to select after a suppression change, and keep the hidden root expanded.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewTab
import com.intellij.analysis.problemsView.toolWindow.ProblemsViewToolWindowUtils
import com.intellij.icons.AllIcons
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDSupport
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.pom.Navigatable
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifFlow
import com.intellij.sarif.viewer.model.SarifReportModel
import com.intellij.sarif.viewer.model.SarifSeverity
import com.intellij.sarif.viewer.model.SarifThreadFlow
import com.intellij.sarif.viewer.service.SarifViewerProjectService
import com.intellij.sarif.viewer.suppression.SarifSuppressionService
import com.intellij.sarif.viewer.suppression.SarifSuppressionWriters
import com.intellij.sarif.viewer.util.SarifFileUtil
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.EditSourceOnDoubleClickHandler
import com.intellij.util.EditSourceOnEnterKeyHandler
import com.intellij.util.ui.tree.TreeModelAdapter
import com.intellij.util.ui.tree.TreeUtil
import java.awt.Component
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.Path
import java.util.EnumSet
import java.util.IdentityHashMap
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.event.TreeModelEvent
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/**
 * The tab content displayed inside Problems view tool window.
 */
class SarifProblemsViewTab(private val project: Project) : SimpleToolWindowPanel(false, true), ProblemsViewTab, Disposable {

  /**
   * Used as this tab's id and, after a drag-and-drop import, to select this tab in the Problems
   * view.
   */
  companion object {
    const val ID: String = "SARIF_PROBLEMS_VIEW_TAB"
  }

  /**
   * Sets the nesting of the tree: TOOL gives tool, rule, location; RULE gives rule, tool,
   * location; FILE gives file, rule, location.
   */
  private enum class Grouping { TOOL, RULE, FILE }

  private val service = project.getService(SarifViewerProjectService::class.java)
  private val suppressionService = SarifSuppressionService.getInstance(project)

  /**
   * Starts with every severity enabled; SeverityFilterAction adds and removes members, and
   * updateTree passes the set to filteredBy.
   */
  private val activeSeverities: EnumSet<SarifSeverity> = EnumSet.allOf(SarifSeverity::class.java)
  private var grouping = Grouping.TOOL
  private var showSuppressed = false
  /**
   * Written only by updateTree and read by getName, so the tab title follows the last rebuild.
   */
  private var shownCount: Int = 0
  private val sarifTreeModel = SarifTreeModel(this)
  /**
   * The lambda gives SarifTree the navigatable for the current selection, which it publishes
   * through its data snapshot.
   */
  private val tree = SarifTree(AsyncTreeModel(sarifTreeModel, this)) { selectedNavigatable() }.apply {
    isRootVisible = false
    showsRootHandles = true
    cellRenderer = SarifTreeCellRenderer()
    emptyText.text = SarifViewerBundle.message("sarif.empty.text")
    emptyText.appendLine(SarifViewerBundle.message("sarif.empty.hint"))
  }

  /**
   * The count parameter is not used; the title uses shownCount, and a count of 0 gives the plain
   * name without a number.
   */
  override fun getName(count: Int): String =
    if (shownCount > 0) SarifViewerBundle.message("sarif.tab.name.with.count", shownCount)
    else SarifViewerBundle.message("sarif.tab.name")

  override fun getTabId(): String = ID

  /**
   * The tree handlers are installed before the panel gets its content. Listeners are registered
   * with this tab as their parent disposable, and the last call fills the tree from the model that
   * already exists.
   */
  init {
    EditSourceOnDoubleClickHandler.install(tree)
    EditSourceOnEnterKeyHandler.install(tree)
    TreeUIHelper.getInstance().installTreeSpeedSearch(tree, { path -> TreeUtil.getLastUserObject(SarifTreeNode::class.java, path)?.speedSearchText() }, true)
    // The root is hidden, so its children only appear once it is expanded; this expands it
    // whenever nodes arrive under it.
    installHiddenRootExpander(tree, this)
    installDnD(tree)
    installPopupMenu(tree)

    setContent(ScrollPaneFactory.createScrollPane(tree, true))
    toolbar = createToolbar()

    // A new model from the service rebuilds the tree and expands its first level.
    service.addListener(
      { model ->
        updateTree(model, expand = true)
      },
      this)
    // A properties change rebuilds the tree on the UI thread with the current grouping and does
    // not expand it. The disposed-project check skips work queued before the project closed.
    service.propertiesProvider.addChangeListener(
      {
        ApplicationManager.getApplication().invokeLater {
          if (project.isDisposed) return@invokeLater
          updateTree(service.model)
        }
      }, this)

    updateTree(service.model, expand = true)
  }

  /**
   * Nothing is released here directly; the hidden-root listener and the DnD support are registered
   * with this tab as their parent disposable.
   */
  override fun dispose() {}

  private fun createToolbar(): JComponent {
    val group = DefaultActionGroup().apply {
      add(ClearAllAction())
      add(ReimportAction())
      addSeparator()
      add(createFilterGroup())
      add(createViewOptionsGroup())
      addSeparator()
      add(SuppressAction())
      add(UnsuppressAction())
    }
    val toolbar = ActionManager.getInstance()
      .createActionToolbar("SarifViewer.Toolbar", group, true)
    // Setting the tree as target makes the toolbar actions update against the tree's focus and
    // data context.
    toolbar.targetComponent = tree
    return toolbar.component
  }

  private fun createFilterGroup(): DefaultActionGroup = DefaultActionGroup(SarifViewerBundle.message("action.filter.severity"), true).apply {
    templatePresentation.icon = AllIcons.General.Filter
    add(SeverityFilterAction(SarifSeverity.ERROR, "action.filter.severity.error"))
    add(SeverityFilterAction(SarifSeverity.WARNING, "action.filter.severity.warning"))
    add(SeverityFilterAction(SarifSeverity.NOTE, "action.filter.severity.note"))
    add(SeverityFilterAction(SarifSeverity.NONE, "action.filter.severity.none"))
  }

  private fun createViewOptionsGroup(): DefaultActionGroup = DefaultActionGroup(SarifViewerBundle.message("action.view.options"), true).apply {
    templatePresentation.icon = AllIcons.Actions.Show
    addSeparator(SarifViewerBundle.message("action.view.options.show"))
    add(ShowSuppressedToggle())
    addSeparator(SarifViewerBundle.message("action.group.by"))
    add(GroupByAction(Grouping.TOOL, "action.group.by.tool"))
    add(GroupByAction(Grouping.RULE, "action.group.by.rule"))
    add(GroupByAction(Grouping.FILE, "action.group.by.file"))
  }

  /**
   * Enabled only while the service reports imported paths; clearing is left entirely to the
   * service.
   */
  private inner class ClearAllAction : DumbAwareAction(SarifViewerBundle.message("action.clear.all"),
                                                       null,
                                                       AllIcons.Actions.GC) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
      service.clear()
    }

    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = service.hasImportedPaths()
    }
  }

  /**
   * Asks the service to load again from its saved state; enabled under the same condition as
   * ClearAllAction.
   */
  private inner class ReimportAction : DumbAwareAction(SarifViewerBundle.message("action.reimport"),
                                                       null,
                                                       AllIcons.Actions.Refresh) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
      service.reloadFromState()
    }

    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = service.hasImportedPaths()
    }
  }

  /**
   * Toggling adds or removes this severity in the shared activeSeverities set and rebuilds the
   * tree without expanding it.
   */
  private inner class SeverityFilterAction(private val severity: SarifSeverity,
                                           textKey: String) : ToggleAction(SarifViewerBundle.message(textKey)) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun isSelected(e: AnActionEvent): Boolean = activeSeverities.contains(severity)

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      if (state) activeSeverities.add(severity) else activeSeverities.remove(severity)
      updateTree(service.model)
    }
  }

  /**
   * Flips showSuppressed. When it is off, updateTree also hides entries that are suppressed only
   * locally.
   */
  private inner class ShowSuppressedToggle : ToggleAction(SarifViewerBundle.message("action.show.suppressed"),
                                                          SarifViewerBundle.message("action.show.suppressed.description"),
                                                          AllIcons.Actions.Show) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun isSelected(e: AnActionEvent): Boolean = showSuppressed

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      showSuppressed = state
      updateTree(service.model)
    }
  }

  /**
   * Behaves like a radio button: only a selection (state true) changes the grouping, so
   * deselecting the current option leaves it selected. The tree is expanded after the rebuild
   * because the top-level nodes change.
   */
  private inner class GroupByAction(private val value: Grouping,
                                    textKey: String) : ToggleAction(SarifViewerBundle.message(textKey)) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun isSelected(e: AnActionEvent): Boolean = grouping == value

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      if (state) {
        grouping = value
        updateTree(service.model, expand = true)
      }
    }
  }

  private inner class SuppressAction : DumbAwareAction(SarifViewerBundle.message("action.suppress"),
                                                       SarifViewerBundle.message("action.suppress.description"),
                                                       AllIcons.Actions.Cancel) {
    /**
     * Runs on the EDT because both update and actionPerformed read the Swing tree selection.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
      val path = tree.selectionPath ?: return
      // Only location rows can be suppressed; a selected group or flow-step row ends the action
      // here.
      val node = TreeUtil.getUserObject(path.lastPathComponent) as? LocationNode ?: return
      val entry = node.entry
      // Capture the selection position before the tree is rebuilt.
      val parentChain = parentIdentityChain(path)
      // leadSelectionRow is -1 when nothing is led, so it is clamped to 0 as the anchor for
      // pickReplacementRow.
      val previousRow = tree.leadSelectionRow.coerceAtLeast(0)

      // 1. Suppress in memory
      suppressionService.suppress(entry)

      // 2. Attempt to write suppression comment into source file
      val writer = SarifSuppressionWriters.findFor(entry.toolName)
      // A comment is written only when a writer exists for the tool and the entry has both a file
      // and a line; otherwise the suppression stays in memory only.
      if (writer != null && entry.filePath != null && entry.line != null) {
        val justification = SarifViewerBundle.message("action.suppress.justification")
        writer.writeSuppressionComment(project, entry, justification)
      }

      // 3. Refresh tree and restore the selection near the previous row.
      updateTree(service.model)
      // The suppressed row may have vanished from the tree, so the selection moves to the nearest
      // location row, preferring one under the same parents.
      restoreFocusAndSelection(parentChain, previousRow)
    }

    /**
     * Enabled only for a selected location that is not already suppressed and whose tool has a
     * suppression writer, so results from tools without a writer cannot be suppressed here.
     */
    override fun update(e: AnActionEvent) {
      val node = TreeUtil.getUserObject(tree.lastSelectedPathComponent) as? LocationNode
      e.presentation.isEnabled = node != null
                                 && !suppressionService.isSuppressed(node.entry)
                                 && SarifSuppressionWriters.findFor(node.entry.toolName) != null
    }
  }

  private inner class UnsuppressAction : DumbAwareAction(SarifViewerBundle.message("action.unsuppress"),
                                                         SarifViewerBundle.message("action.unsuppress.description"),
                                                         AllIcons.Actions.Redo) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
      val path = tree.selectionPath ?: return
      val node = TreeUtil.getUserObject(path.lastPathComponent) as? LocationNode ?: return
      val entry = node.entry
      // Capture the selection position before the tree is rebuilt.
      val parentChain = parentIdentityChain(path)
      val previousRow = tree.leadSelectionRow.coerceAtLeast(0)

      // 1. Remove from in-memory suppressions
      suppressionService.unsuppress(entry)

      // 2. Attempt to remove suppression comment from source file
      val writer = SarifSuppressionWriters.findFor(entry.toolName)
      // Same conditions as in SuppressAction: no writer, file or line means only the in-memory
      // record is removed.
      if (writer != null && entry.filePath != null && entry.line != null) {
        writer.removeSuppressionComment(project, entry)
      }

      // 3. Refresh tree and restore the selection near the previous row.
      updateTree(service.model)
      restoreFocusAndSelection(parentChain, previousRow)
    }

    override fun update(e: AnActionEvent) {
      val node = TreeUtil.getUserObject(tree.lastSelectedPathComponent) as? LocationNode
      // Enabled only for entries the suppression service reports as locally suppressed.
      e.presentation.isEnabled = node != null && suppressionService.isLocallySuppressed(node.entry)
    }
  }

  /**
   * Rebuilds the whole tree from a model. expand is true for new models and grouping changes, and
   * false for filter and property changes.
   */
  private fun updateTree(model: SarifReportModel, expand: Boolean = false) {
    val propertiesProvider = service.propertiesProvider
    val filteredModel = model.filteredBy(activeSeverities, showSuppressed)
    // Entries suppressed locally are copied with isSuppressed set, so the rest of the rebuild
    // treats them like suppressions from the report.
    val entries = applyLocalSuppressions(filteredModel.entries)

    // Also removes the entries that applyLocalSuppressions just marked when suppressed results are
    // hidden.
    val filtered = if (!showSuppressed) entries.filter { !it.isSuppressed } else entries
    tree.emptyStateVisible = filtered.isEmpty()
    // Entries with missing properties are shown but not counted: 5 visible entries, 2 of them
    // missing, give a title count of 3.
    shownCount = filtered.count { !propertiesProvider.getProperties(it).isMissing }
    // Keys are the node objects themselves (the root included), compared by identity rather than
    // equals.
    val childrenMap = IdentityHashMap<Any, List<SarifTreeNode>>()
    val root = sarifTreeModel.getRoot()
    when (grouping) {
      Grouping.TOOL -> syncByTool(root, filtered, childrenMap)
      Grouping.RULE -> syncByRule(root, filtered, childrenMap)
      Grouping.FILE -> syncByFile(root, filtered, childrenMap)
    }
    // The new structure is handed over in one call after every grouping level has been filled.
    sarifTreeModel.replaceChildren(childrenMap)
    // Expansion is skipped for an empty result; depth 1 opens the first level under the hidden
    // root.
    if (expand && filtered.isNotEmpty()) {
      TreeUtil.promiseExpand(tree, 1)
    }
  }

  /**
   * Returns a new list. Entries already suppressed and entries without a local suppression are
   * passed through unchanged.
   */
  private fun applyLocalSuppressions(entries: List<SarifEntry>): List<SarifEntry> {
    return entries.map { entry ->
      if (!entry.isSuppressed && suppressionService.isLocallySuppressed(entry)) {
        entry.copy(isSuppressed = true)
      }
      else {
        entry
      }
    }
  }

  /**
   * Tool groups hold rule groups, which hold locations; each tool node also receives the report
   * file names of its own entries.
   */
  private fun syncByTool(root: SarifTreeNode,
                         entries: List<SarifEntry>,
                         childrenMap: IdentityHashMap<Any, List<SarifTreeNode>>) {
    val byTool = entries.groupBy { it.toolName }

    syncGroupChildren(root, byTool, ::ToolNode, childrenMap) { toolNode, toolEntries ->
      (toolNode as ToolNode).reportFileNames = collectReportFileNames(toolEntries)
      val byRule = toolEntries.groupBy { it.ruleId }
      syncGroupChildren(toolNode, byRule, ::RuleNode, childrenMap) { ruleNode, ruleEntries ->
        syncLocations(ruleNode, ruleEntries, childrenMap)
      }
    }
  }

  /**
   * The reverse of syncByTool: rule groups hold tool groups, and the tool nodes hold the locations
   * directly.
   */
  private fun syncByRule(root: SarifTreeNode,
                         entries: List<SarifEntry>,
                         childrenMap: IdentityHashMap<Any, List<SarifTreeNode>>) {
    val byRule = entries.groupBy { it.ruleId }

    syncGroupChildren(root, byRule, ::RuleNode, childrenMap) { ruleNode, ruleEntries ->
      val byTool = ruleEntries.groupBy { it.toolName }
      syncGroupChildren(ruleNode, byTool, ::ToolNode, childrenMap) { toolNode, toolEntries ->
        (toolNode as ToolNode).reportFileNames = collectReportFileNames(toolEntries)
        syncLocations(toolNode, toolEntries, childrenMap)
      }
    }
  }

  /**
   * Nulls and blank names are dropped and duplicates merged: ["a.sarif", null, " ", "a.sarif"]
   * gives {"a.sarif"}.
   */
  private fun collectReportFileNames(entries: List<SarifEntry>): Set<String> {
    return entries.asSequence()
      .mapNotNull { it.reportFileName }
      .filter { it.isNotBlank() }
      .toSet()
  }

  /**
   * Files are keyed by displayPath, so entries with the same displayed path share one file node.
   */
  private fun syncByFile(root: SarifTreeNode,
                         entries: List<SarifEntry>,
                         childrenMap: IdentityHashMap<Any, List<SarifTreeNode>>) {
    val byFile = entries.groupBy { it.displayPath }

    syncGroupChildren(root, byFile, ::FileNode, childrenMap) { fileNode, fileEntries ->
      val byRule = fileEntries.groupBy { it.ruleId }
      syncGroupChildren(fileNode, byRule, ::RuleNode, childrenMap) { ruleNode, ruleEntries ->
        syncLocations(ruleNode, ruleEntries, childrenMap)
      }
    }
  }

  /**
   * Builds the sorted child list of parent and lets syncChildren fill each child in turn, which
   * gives a depth-first walk of the whole grouping. Existing group nodes whose identityKey equals
   * the group name are reused, so the same node objects stay in the tree across rebuilds.
   */
  private fun syncGroupChildren(
    parent: Any,
    groups: Map<String, List<SarifEntry>>,
    createNode: (String, Int) -> SarifTreeNode,
    childrenMap: IdentityHashMap<Any, List<SarifTreeNode>>,
    syncChildren: (SarifTreeNode, List<SarifEntry>) -> Unit,
  ) {
    // Case-insensitive order: keys "b", "A" and "c" become A, b, c.
    val sortedKeys = groups.keys.sortedWith(String.CASE_INSENSITIVE_ORDER)

    // Index existing children by identity key (group name), so they are reused instead of recreated.
    val existingByName = sarifTreeModel.getChildren(parent).associateBy { it.identityKey }

    // A reused node only has its count updated; a missing group gets a new node created from its
    // name and size. Grandchildren are filled before the node is returned.
    childrenMap[parent] = sortedKeys.map { name ->
      val children = groups[name]!!
      val node = existingByName[name]?.also { updateGroupCount(it, children.size) }
                 ?: createNode(name, children.size)
      syncChildren(node, children)
      node
    }
  }

  /**
   * Location nodes are never reused: each rebuild creates them from the entries and their current
   * properties.
   */
  private fun syncLocations(parent: SarifTreeNode,
                            entries: List<SarifEntry>,
                            childrenMap: IdentityHashMap<Any, List<SarifTreeNode>>) {
    val sorted = entries.sortedWith(
      compareBy<SarifEntry>({ it.displayPath.lowercase() },
                            { it.line ?: 0 },
                            { it.column ?: 0 }))
    val locationNodes =
      sorted.map { entry -> LocationNode(entry, service.propertiesProvider.getProperties(entry)) }
    childrenMap[parent] = locationNodes

    // Nodes and sorted entries are in the same order, so zip pairs each node with its own entry.
    // Entries with flows get their flow, thread-flow and step children added to the same map.
    for ((locationNode, entry) in locationNodes.zip(sorted)) {
      if (entry.flows.isNotEmpty()) {
        val codeFlowTrees = buildCodeFlowSubtree(entry.flows)
        childrenMap[locationNode] = codeFlowTrees.locationChildren
        for ((flowChild, stepChildren) in codeFlowTrees.flowChildren) {
          childrenMap[flowChild] = stepChildren
        }
        for ((threadFlowChild, stepChildren) in codeFlowTrees.threadFlowChildren) {
          childrenMap[threadFlowChild] = stepChildren
        }
      }
    }
  }

  /**
   * Only the three group node types carry a count; other nodes are left unchanged.
   */
  private fun updateGroupCount(node: SarifTreeNode, count: Int) {
    when (node) {
      is ToolNode -> node.count = count
      is RuleNode -> node.count = count
      is FileNode -> node.count = count
      else -> Unit
    }
  }

  private class SarifTree(model: TreeModel, private val navigatableProvider: () -> Navigatable?) : Tree(model), UiDataProvider {
    var emptyStateVisible: Boolean = true
      set(value) {
        // Repaints only when the value actually changes.
        if (field == value) return
        field = value
        repaint()
      }

    /**
     * Empty text visibility follows the flag set by updateTree, not the tree's own row count.
     */
    override fun isEmptyTextVisible(): Boolean = emptyStateVisible

    /**
     * When the selection can navigate, it is published both as a single navigatable and as an
     * array, for readers of the data context.
     */
    override fun uiDataSnapshot(sink: DataSink) {
      navigatableProvider()?.let { navigatable ->
        sink[CommonDataKeys.NAVIGATABLE] = navigatable
        sink[CommonDataKeys.NAVIGATABLE_ARRAY] = arrayOf(navigatable)
      }
    }
  }

  private fun selectedNavigatable(): Navigatable? {
    // Only location and flow-step nodes produce a navigatable; any other selection, or none,
    // yields null.
    val node = TreeUtil.getUserObject(tree.lastSelectedPathComponent) as? SarifTreeNode ?: return null
    return when (node) {
      is LocationNode -> node.createNavigatable(project)
      is FlowStepNode -> node.createNavigatable(project)
      else -> null
    }
  }

  /**
   * The popup menu uses its own instances of the suppress actions, which work on the tree
   * selection just like the toolbar ones.
   */
  private fun installPopupMenu(tree: JTree) {
    val group = DefaultActionGroup().apply {
      add(JumpToSourceAction())
      addSeparator()
      add(SuppressAction())
      add(UnsuppressAction())
      addSeparator()
      add(CopyProblemDescriptionAction())
    }
    val place = "SarifViewer.PopupMenu"
    val handler = object : PopupHandler() {
      override fun invokePopup(comp: Component, x: Int, y: Int) {
        // The row under the cursor becomes selected before the menu opens, so the actions apply to
        // it; a click outside any row shows no menu.
        selectRowUnderPopup(tree, x, y) ?: return
        val popupMenu = ActionManager.getInstance().createActionPopupMenu(place, group)
        popupMenu.targetComponent = tree
        popupMenu.component.show(comp, x, y)
      }
    }
    tree.addMouseListener(handler)
  }

  /**
   * Runs after promiseExpand has finished so that the row scan sees the rebuilt, expanded tree.
   */
  private fun restoreFocusAndSelection(parentChain: List<String>, previousRow: Int) {
    // Once the tree is expanded again, select the row that best replaces the previous one.
    TreeUtil.promiseExpand(tree, 1).onSuccess {
      // Queued with the panel's modality state; nothing happens if the project was disposed in the
      // meantime.
      ApplicationManager.getApplication().invokeLater({
                                                        if (project.isDisposed) return@invokeLater
                                                        val rowCount = tree.rowCount
                                                        if (rowCount > 0) {
                                                          // Takes a snapshot of every visible row (whether it
                                                          // is a location and which parents it has) for the
                                                          // pure selection logic in pickReplacementRow.
                                                          val rows = (0 until rowCount).map { row ->
                                                            val rp = tree.getPathForRow(row)
                                                            RowSnapshot(
                                                              isLocation = TreeUtil.getUserObject(rp?.lastPathComponent) is LocationNode,
                                                              parentChain = if (rp != null) parentIdentityChain(rp) else emptyList())
                                                          }
                                                          // Returns -1 when no location row is left, in which
                                                          // case the selection is left alone.
                                                          val newRow = pickReplacementRow(rows, parentChain, previousRow)
                                                          if (newRow >= 0) {
                                                            tree.setSelectionRow(newRow)
                                                            tree.scrollRowToVisible(newRow)
                                                          }
                                                        }
                                                        // Focus returns to the tree even when no row could
                                                        // be selected.
                                                        tree.requestFocusInWindow()
                                                      }, ModalityState.stateForComponent(this))
    }
  }

  // Identity keys of the ancestors between the root and the last path component.
  private fun parentIdentityChain(path: TreePath): List<String> {
    // A path holding only the root has no ancestors. For root > tool "X" > rule "R" > location,
    // the chain is ["X", "R"]; the root and the last node are left out.
    if (path.pathCount < 2) return emptyList()
    val chain = ArrayList<String>(path.pathCount - 2)
    for (i in 1 until path.pathCount - 1) {
      (TreeUtil.getUserObject(path.getPathComponent(i)) as? SarifTreeNode)?.let {
        chain.add(it.identityKey)
      }
    }
    return chain
  }

  /**
   * Shares selectedNavigatable with the data snapshot and is enabled only when that navigatable
   * can navigate.
   */
  private inner class JumpToSourceAction : DumbAwareAction(SarifViewerBundle.message("action.popup.jump.to.source"),
                                                           null,
                                                           AllIcons.Actions.EditSource) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
      val navigatable = selectedNavigatable() ?: return
      if (navigatable.canNavigate()) {
        navigatable.navigate(true)
      }
    }

    override fun update(e: AnActionEvent) {
      val navigatable = selectedNavigatable()
      e.presentation.isEnabled = navigatable != null && navigatable.canNavigate()
    }
  }

  /**
   * Copies the text built by formatLocationDescription for the selected location; enabled only
   * when a location row is selected.
   */
  private inner class CopyProblemDescriptionAction : DumbAwareAction(SarifViewerBundle.message("action.popup.copy.description"),
                                                                     null,
                                                                     AllIcons.Actions.Copy) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
      val node = TreeUtil.getUserObject(tree.lastSelectedPathComponent) as? LocationNode ?: return
      val description = formatLocationDescription(node.entry)
      CopyPasteManager.getInstance().setContents(StringSelection(description))
    }

    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = TreeUtil.getUserObject(tree.lastSelectedPathComponent) is LocationNode
    }
  }

  private fun formatLocationDescription(entry: SarifEntry): String {
    val message = SarifMessageSanitizer.sanitize(entry.message)
    val path = buildString {
      append(entry.displayPath)
      if (entry.line != null && entry.line > 0) {
        append(":").append(entry.line)
      }
    }
    return "[${entry.toolName}] ${entry.ruleId}: $message ($path)"
  }

  /**
   * Joins the non-blank texts of a node with spaces, skipping identityKey when it equals text.
   * Location nodes also add path, rule, tool and severity, so speed search matches any of them.
   */
  internal fun SarifTreeNode.speedSearchText(): String = buildList {
    if (text.isNotBlank()) add(text)
    if (identityKey.isNotBlank() && identityKey != text) add(identityKey)
    secondaryText?.takeIf { it.isNotBlank() }?.let(::add)
    statusText?.takeIf { it.isNotBlank() }?.let(::add)
    if (this@speedSearchText is LocationNode) {
      add(entry.displayPath)
      add(entry.ruleId)
      add(entry.toolName)
      add(entry.severity.name)
    }
  }.joinToString(" ")

  /**
   * The target checker and the drop handler both extract the paths again from the event. A drop
   * with no SARIF files does nothing, and a successful import selects this tab.
   */
  private fun installDnD(component: JComponent) {
    DnDSupport.createBuilder(component)
      .setTargetChecker { event ->
        val paths = extractSarifPaths(event)
        val possible = paths.isNotEmpty()
        event.setDropPossible(possible)
        possible
      }
      .setDropHandler { event ->
        val paths = extractSarifPaths(event)
        if (paths.isEmpty()) return@setDropHandler
        service.importPaths(paths)
        ProblemsViewToolWindowUtils.selectTab(project, ID)
      }
      .setDisposableParent(this)
      .enableAsNativeTarget()
      .install()
  }

  /**
   * Only drops in the file-list flavor are read. Items that are neither Path nor File are dropped,
   * non-SARIF paths are filtered out, and any exception during transfer gives an empty list.
   */
  private fun extractSarifPaths(event: DnDEvent): List<Path> = try {
    if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) emptyList()
    else (event.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)
      ?.mapNotNull(::toPathOrNull)
      ?.filter { SarifFileUtil.isSarifPath(it) }
    ?: emptyList()
  }
  catch (e: Exception) {
    emptyList()
  }

  private fun toPathOrNull(value: Any?): Path? = when (value) {
    is Path -> value
    is File -> value.toPath()
    else -> null
  }

}

/**
 * FlowSubtree holds the nodes to place under the flow and, separately, the step lists for each
 * thread-flow node. A single thread flow without a message is flattened, so its steps sit directly
 * under the flow.
 */
internal fun buildFlowSubtree(flow: SarifFlow): FlowSubtree {
  if (flow.threadFlows.isEmpty()) return FlowSubtree(emptyList(), emptyList())

  if (shouldFlattenThreadFlows(flow.threadFlows)) {
    // Step indexes start at 0 within each thread flow.
    val steps = flow.threadFlows[0].steps.mapIndexed { i, step -> FlowStepNode(step, i) }
    return FlowSubtree(steps, emptyList())
  }

  // Otherwise each thread flow gets its own node, paired with its steps by position.
  val threadFlowNodes = flow.threadFlows.mapIndexed { i, tf -> ThreadFlowNode(tf, i) }
  val threadFlowChildren = threadFlowNodes.zip(flow.threadFlows).map { (node, tf) ->
    node to tf.steps.mapIndexed { i, step -> FlowStepNode(step, i) }
  }
  return FlowSubtree(threadFlowNodes, threadFlowChildren)
}

private fun shouldFlattenThreadFlows(threadFlows: List<SarifThreadFlow>): Boolean =
  threadFlows.size == 1 && threadFlows[0].message.isNullOrBlank()

/**
 * Same approach one level up: a single flow without a message puts its children directly under the
 * location. Those children may be steps or thread-flow nodes, depending on how buildFlowSubtree
 * flattened that flow.
 */
internal fun buildCodeFlowSubtree(flows: List<SarifFlow>): CodeFlowSubtree {
  if (flows.isEmpty()) return CodeFlowSubtree(emptyList(), emptyList(), emptyList())

  if (shouldFlattenFlows(flows)) {
    val single = buildFlowSubtree(flows[0])
    return CodeFlowSubtree(single.flowChildren, emptyList(), single.threadFlowChildren)
  }

  val flowNodes = flows.mapIndexed { i, f -> FlowNode(f, i) }
  val subtrees = flows.map { buildFlowSubtree(it) }
  val flowChildren = flowNodes.zip(subtrees).map { (fn, st) -> fn to st.flowChildren }
  // The thread-flow step lists of every flow are merged into one list; syncLocations adds each
  // pair to the children map.
  val threadFlowChildren = subtrees.flatMap { it.threadFlowChildren }
  return CodeFlowSubtree(flowNodes, flowChildren, threadFlowChildren)
}

private fun shouldFlattenFlows(flows: List<SarifFlow>): Boolean =
  flows.size == 1 && flows[0].message.isNullOrBlank()

/**
 * Searches from an anchor clamped to 0..rows.size for a location row under the same parents, then
 * for any location row, and returns -1 for no rows or no match. Example: rows [tool, rule1, loc,
 * rule2, loc] with the chain of rule1 and previousRow 3: row 4 has the wrong parents, so the
 * backward search returns 2.
 */
internal fun pickReplacementRow(rows: List<RowSnapshot>, removedParentChain: List<String>, previousRow: Int): Int {
  if (rows.isEmpty()) return -1
  // An anchor equal to rows.size makes the forward search empty, so the search runs backward from
  // the last row.
  val anchor = previousRow.coerceAtLeast(0).coerceAtMost(rows.size)
  if (removedParentChain.isNotEmpty()) {
    searchRow(anchor, rows) { it.isLocation && it.parentChain == removedParentChain }?.let { return it }
  }
  return searchRow(anchor, rows) { it.isLocation } ?: -1
}

internal fun selectRowUnderPopup(tree: JTree, x: Int, y: Int): TreePath? {
  val path = tree.getPathForLocation(x, y) ?: return null
  // Move the selection to the row under the cursor.
  if (tree.selectionPath != path) {
    tree.selectionPath = path
  }
  return path
}

/**
 * Listens on the tree's current model, which is the AsyncTreeModel in this tab, and removes the
 * listener when parentDisposable is disposed.
 */
internal fun installHiddenRootExpander(tree: JTree, parentDisposable: Disposable) {
  val model = tree.model
  val listener = object : TreeModelAdapter() {
    override fun treeNodesInserted(e: TreeModelEvent) = expandHiddenRoot(tree, e.treePath)

    override fun treeStructureChanged(e: TreeModelEvent) = expandHiddenRoot(tree, e.treePath)
  }
  model.addTreeModelListener(listener)
  Disposer.register(parentDisposable) { model.removeTreeModelListener(listener) }
}

private fun expandHiddenRoot(tree: JTree, eventPath: TreePath?) {
  // Acts only when the root is hidden and the event concerns the root itself: a path without a
  // parent, or no path at all.
  if (tree.isRootVisible || eventPath?.parentPath != null) return
  val root = tree.model.root ?: return
  // An empty root is not expanded; a later insert event calls this again.
  if (tree.model.getChildCount(root) == 0) return
  val rootPath = TreePath(arrayOf<Any>(root))
  if (!tree.isExpanded(rootPath)) tree.expandPath(rootPath)
}

/**
 * Checks from the anchor forward first and then backward from anchor - 1, so the nearest match at
 * or after the anchor wins over one before it.
 */
private inline fun searchRow(anchor: Int, rows: List<RowSnapshot>, predicate: (RowSnapshot) -> Boolean): Int? {
  for (i in anchor until rows.size) if (predicate(rows[i])) return i
  for (i in anchor - 1 downTo 0) if (predicate(rows[i])) return i
  return null
}
