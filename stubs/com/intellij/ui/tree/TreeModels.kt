// Stand-in for the IDE platform: tree models that the plug-in builds on.
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/** A tree model that serves children from [getChildren] and fires structure changes to its listeners. */
abstract class BaseTreeModel<T> : TreeModel {
  private val listeners = CopyOnWriteArrayList<TreeModelListener>()

  abstract fun getChildren(parent: Any): List<T>

  override fun getChild(parent: Any, index: Int): Any? = getChildren(parent).getOrNull(index)

  override fun getChildCount(parent: Any): Int = getChildren(parent).size

  override fun isLeaf(node: Any): Boolean = getChildCount(node) == 0

  override fun getIndexOfChild(parent: Any?, child: Any?): Int = if (parent == null) -1 else getChildren(parent).indexOf(child)

  override fun valueForPathChanged(path: TreePath, newValue: Any?) = throw UnsupportedOperationException("The tree is not editable")

  override fun addTreeModelListener(listener: TreeModelListener) {
    listeners += listener
  }

  override fun removeTreeModelListener(listener: TreeModelListener) {
    listeners -= listener
  }

  fun treeStructureChanged(path: TreePath?, indices: IntArray?, children: Array<Any>?) {
    val event = TreeModelEvent(this, path, indices, children)
    listeners.forEach { it.treeStructureChanged(event) }
  }
}

/** Hands on [model] and its events to a JTree; the tree's listeners leave the model when [parent] is disposed. */
class AsyncTreeModel(private val model: TreeModel, parent: Disposable) : TreeModel by model {
  private val listeners = CopyOnWriteArrayList<TreeModelListener>()

  init {
    Disposer.register(parent) { listeners.forEach(model::removeTreeModelListener) }
  }

  override fun addTreeModelListener(listener: TreeModelListener) {
    listeners += listener
    model.addTreeModelListener(listener)
  }

  override fun removeTreeModelListener(listener: TreeModelListener) {
    listeners -= listener
    model.removeTreeModelListener(listener)
  }
}
