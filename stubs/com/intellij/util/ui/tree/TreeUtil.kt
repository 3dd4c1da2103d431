// Stand-in for the IDE platform: tree helpers.
package com.intellij.util.ui.tree

import javax.swing.JTree
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/** A listener that ignores every event it does not override. */
abstract class TreeModelAdapter : TreeModelListener {
  override fun treeNodesChanged(e: TreeModelEvent) = Unit

  override fun treeNodesInserted(e: TreeModelEvent) = Unit

  override fun treeNodesRemoved(e: TreeModelEvent) = Unit

  override fun treeStructureChanged(e: TreeModelEvent) = Unit
}

/** The result of work done on the event thread; this host finishes the work before it hands out the promise. */
class Promise<T> internal constructor(private val value: T) {
  fun onSuccess(handler: (T) -> Unit): Promise<T> = apply { handler(value) }
}

object TreeUtil {
  @JvmStatic
  fun getUserObject(node: Any?): Any? = if (node is DefaultMutableTreeNode) node.userObject else node

  @JvmStatic
  fun <T> getLastUserObject(type: Class<T>, path: TreePath?): T? =
    getUserObject(path?.lastPathComponent)?.takeIf(type::isInstance)?.let(type::cast)

  /** Expands the nodes of the first [depth] visible levels of [tree]; a hidden root is expanded too. */
  @JvmStatic
  fun promiseExpand(tree: JTree, depth: Int): Promise<JTree> {
    val root = tree.model.root
    if (root != null && !tree.isRootVisible) tree.expandPath(TreePath(root))
    val hiddenLevels = if (tree.isRootVisible) 1 else 2
    var row = 0
    while (row < tree.rowCount) {
      if (tree.getPathForRow(row).pathCount - hiddenLevels < depth) tree.expandRow(row)
      row++
    }
    return Promise(tree)
  }
}
