// Stand-in for the IDE platform: a JTree that paints a text while it is empty and keeps its expanded nodes when its
// model's structure changes.
package com.intellij.ui.treeStructure

import java.awt.Color
import java.awt.Graphics
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

open class Tree(model: TreeModel) : JTree(model) {
  val emptyText = StatusText()

  open fun isEmptyTextVisible(): Boolean = rowCount == 0

  /** After a structure change, the nodes that were expanded and are still in the model are expanded again. */
  override fun createTreeModelListener(): TreeModelListener {
    val handler = super.createTreeModelListener()
    return object : TreeModelListener by handler {
      override fun treeStructureChanged(e: TreeModelEvent) {
        val expanded = e.treePath?.let { getExpandedDescendants(it)?.toList() }.orEmpty()
        handler.treeStructureChanged(e)
        // Later, once the tree's UI has taken in the change as well.
        SwingUtilities.invokeLater { expanded.filter(::isInModel).sortedBy { it.pathCount }.forEach(::expandPath) }
      }
    }
  }

  private fun isInModel(path: TreePath): Boolean =
    (1 until path.pathCount).all { model.getIndexOfChild(path.getPathComponent(it - 1), path.getPathComponent(it)) >= 0 }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (!isEmptyTextVisible()) return
    g.color = Color.GRAY
    val metrics = g.fontMetrics
    emptyText.lines.forEachIndexed { i, line ->
      g.drawString(line, (width - metrics.stringWidth(line)) / 2, 3 * metrics.height + i * metrics.height)
    }
  }
}

/** A first line, [text], and the lines appended after it. */
class StatusText internal constructor() {
  internal val lines = ArrayList<String>()

  var text: String
    get() = lines.firstOrNull().orEmpty()
    set(value) {
      lines.clear()
      lines += value
    }

  fun appendLine(line: String): StatusText = apply { lines += line }
}
