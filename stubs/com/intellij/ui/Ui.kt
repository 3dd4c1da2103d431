// Stand-in for the IDE platform: styled tree cells, popup triggers, scroll panes and tree speed search.
package com.intellij.ui

import com.intellij.openapi.util.text.StringUtil
import java.awt.Color
import java.awt.Component
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.UIManager
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreePath

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN = 0
    const val STYLE_STRIKEOUT = 4

    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.RED)
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
  }
}

/** A tree cell drawn from text fragments, each with its own attributes. */
abstract class ColoredTreeCellRenderer : JLabel(), TreeCellRenderer {
  private val fragments = StringBuilder()

  abstract fun customizeCellRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean)

  fun append(fragment: String, attributes: SimpleTextAttributes) {
    var html = StringUtil.escapeXmlEntities(fragment)
    // Only strikeout and the foreground colour take effect here; other style bits, such as bold or
    // italic, are ignored, while the platform draws them.
    if (attributes.style and SimpleTextAttributes.STYLE_STRIKEOUT != 0) html = "<s>$html</s>"
    attributes.fgColor?.let { html = "<font color='#%06x'>".format(it.rgb and 0xffffff) + "$html</font>" }
    fragments.append(html)
  }

  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
    fragments.setLength(0)
    icon = null
    customizeCellRenderer(tree, value ?: "", selected, expanded, leaf, row, hasFocus)
    // The fragments are shown as HTML in a JLabel here; the platform paints each fragment itself.
    text = "<html>$fragments</html>"
    isOpaque = selected
    background = UIManager.getColor("Tree.selectionBackground")
    return this
  }
}

abstract class PopupHandler : MouseAdapter() {
  abstract fun invokePopup(comp: Component, x: Int, y: Int)

  override fun mousePressed(e: MouseEvent) = popup(e)

  override fun mouseReleased(e: MouseEvent) = popup(e)

  private fun popup(e: MouseEvent) {
    if (!e.isPopupTrigger) return
    invokePopup(e.component, e.x, e.y)
    e.consume()
  }
}

object ScrollPaneFactory {
  @JvmStatic
  fun createScrollPane(view: Component, withoutBorder: Boolean): JScrollPane =
    JScrollPane(view).apply { if (withoutBorder) border = BorderFactory.createEmptyBorder() }
}

class TreeUIHelper private constructor() {
  /**
   * Typing in [tree] selects the next row, from the selected one on, whose text by [converter] contains what was
   * typed; a pause of over a second starts a new search. With [canExpand], collapsed rows are searched too.
   */
  fun installTreeSpeedSearch(tree: JTree, converter: (TreePath) -> String?, canExpand: Boolean) {
    tree.addKeyListener(object : KeyAdapter() {
      private var typed = ""
      private var lastTyped = 0L

      override fun keyTyped(e: KeyEvent) {
        if (e.keyChar == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(e.keyChar)) return
        typed = if (e.`when` - lastTyped > 1000) "${e.keyChar}" else typed + e.keyChar
        lastTyped = e.`when`
        if (canExpand) {
          var row = 0
          while (row < tree.rowCount) tree.expandRow(row++)
        }
        val start = tree.leadSelectionRow.coerceAtLeast(0)
        ((start until tree.rowCount) + (0 until start))
          .firstOrNull { converter(tree.getPathForRow(it))?.contains(typed, ignoreCase = true) == true }
          ?.let {
            tree.setSelectionRow(it)
            tree.scrollRowToVisible(it)
          }
        e.consume()
      }
    })
  }

  companion object {
    private val instance = TreeUIHelper()

    @JvmStatic
    fun getInstance(): TreeUIHelper = instance
  }
}
