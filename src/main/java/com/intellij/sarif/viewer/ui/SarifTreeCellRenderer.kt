/*
 * Draws each row of the SARIF tree by unwrapping the row value to a SarifTreeNode and appending
 * its pieces in a fixed order: icon, main text, then status text, then grayed secondary text.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.tree.TreeUtil
import javax.swing.JTree

/**
 * Renders any [SarifTreeNode]: icon, text with [SarifTreeNode.textAttributes], optional
 * [SarifTreeNode.statusText] with [SarifTreeNode.statusAttributes], and an optional grayed secondary text.
 */
class SarifTreeCellRenderer : ColoredTreeCellRenderer() {
  override fun customizeCellRenderer(
    tree: JTree,
    value: Any,
    selected: Boolean,
    expanded: Boolean,
    leaf: Boolean,
    row: Int,
    hasFocus: Boolean,
  ) {
    // A value that is not a SarifTreeNode leaves the row blank.
    val node = TreeUtil.getUserObject(value) as? SarifTreeNode ?: return
    icon = node.icon
    append(node.text, node.textAttributes)
    node.statusText?.let {
      // Status falls back to error styling when the node gives no attributes.
      append(" $it", node.statusAttributes ?: SimpleTextAttributes.ERROR_ATTRIBUTES)
    }
    node.secondaryText?.let {
      append(" $it", SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
  }
}
