package com.intellij.sarif.viewer.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.sarif.viewer.model.SarifFlow
import com.intellij.sarif.viewer.model.SarifThreadFlow
import com.intellij.util.ui.tree.TreeModelAdapter
import javax.swing.JTree
import javax.swing.event.TreeModelEvent
import javax.swing.tree.TreePath

/**
 * A flow with no thread flows yields an empty subtree. A single thread flow with no message is
 * flattened, so its steps become direct children of the flow.
 */
internal fun buildFlowSubtree(flow: SarifFlow): FlowSubtree {
  if (flow.threadFlows.isEmpty()) return FlowSubtree(emptyList(), emptyList())

  if (shouldFlattenThreadFlows(flow.threadFlows)) {
    val steps = flow.threadFlows[0].steps.mapIndexed { i, step -> FlowStepNode(step, i) }
    return FlowSubtree(steps, emptyList())
  }

  val threadFlowNodes = flow.threadFlows.mapIndexed { i, tf -> ThreadFlowNode(tf, i) }
  val threadFlowChildren = threadFlowNodes.zip(flow.threadFlows).map { (node, tf) ->
    node to tf.steps.mapIndexed { i, step -> FlowStepNode(step, i) }
  }
  return FlowSubtree(threadFlowNodes, threadFlowChildren)
}

private fun shouldFlattenThreadFlows(threadFlows: List<SarifThreadFlow>): Boolean =
  threadFlows.size == 1 && threadFlows[0].message.isNullOrBlank()

internal fun buildCodeFlowSubtree(flows: List<SarifFlow>): CodeFlowSubtree {
  if (flows.isEmpty()) return CodeFlowSubtree(emptyList(), emptyList(), emptyList())

  if (shouldFlattenFlows(flows)) {
    val single = buildFlowSubtree(flows[0])
    // The single unlabelled flow is flattened. Its children become the top level, but any
    // thread-flow children are still kept.
    return CodeFlowSubtree(single.flowChildren, emptyList(), single.threadFlowChildren)
  }

  val flowNodes = flows.mapIndexed { i, f -> FlowNode(f, i) }
  val subtrees = flows.map { buildFlowSubtree(it) }
  val flowChildren = flowNodes.zip(subtrees).map { (fn, st) -> fn to st.flowChildren }
  // Thread-flow children from every flow are merged into one list, because each thread-flow node
  // is a distinct key.
  val threadFlowChildren = subtrees.flatMap { it.threadFlowChildren }
  return CodeFlowSubtree(flowNodes, flowChildren, threadFlowChildren)
}

private fun shouldFlattenFlows(flows: List<SarifFlow>): Boolean =
  flows.size == 1 && flows[0].message.isNullOrBlank()

internal fun pickReplacementRow(rows: List<RowSnapshot>, removedParentChain: List<String>, previousRow: Int): Int {
  if (rows.isEmpty()) return -1
  // The anchor is clamped to 0..rows.size. Returns -1 when there are no rows or no location row.
  val anchor = previousRow.coerceAtLeast(0).coerceAtMost(rows.size)
  if (removedParentChain.isNotEmpty()) {
    // A location row under the same parent chain as the removed row is preferred over any location
    // row.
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

internal fun installHiddenRootExpander(tree: JTree, parentDisposable: Disposable) {
  val model = tree.model
  val listener = object : TreeModelAdapter() {
    override fun treeNodesInserted(e: TreeModelEvent) = expandHiddenRoot(tree, e.treePath)

    override fun treeStructureChanged(e: TreeModelEvent) = expandHiddenRoot(tree, e.treePath)
  }
  model.addTreeModelListener(listener)
  // The listener is removed when parentDisposable is disposed, so the model does not keep a
  // reference to the tree.
  Disposer.register(parentDisposable) { model.removeTreeModelListener(listener) }
}

private fun expandHiddenRoot(tree: JTree, eventPath: TreePath?) {
  // Acts only on events for the root itself (parentPath is null) and only while the root is
  // hidden. A collapsed hidden root would otherwise show an empty tree.
  if (tree.isRootVisible || eventPath?.parentPath != null) return
  val root = tree.model.root ?: return
  if (tree.model.getChildCount(root) == 0) return
  val rootPath = TreePath(arrayOf<Any>(root))
  if (!tree.isExpanded(rootPath)) tree.expandPath(rootPath)
}

/**
 * Searches forward from the anchor, then backward. For example, an anchor of 3 in 5 rows checks
 * rows 3 and 4, then rows 2, 1 and 0.
 */
private inline fun searchRow(anchor: Int, rows: List<RowSnapshot>, predicate: (RowSnapshot) -> Boolean): Int? {
  for (i in anchor until rows.size) if (predicate(rows[i])) return i
  for (i in anchor - 1 downTo 0) if (predicate(rows[i])) return i
  return null
}
