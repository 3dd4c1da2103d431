// Stand-in for the IDE platform: double-click and Enter open the Navigatable that a component's data gives.
package com.intellij.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.dataOf
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities

private fun navigateFrom(component: JComponent): Boolean {
  val navigatable = dataOf(component, CommonDataKeys.NAVIGATABLE) ?: return false
  if (navigatable.canNavigate()) navigatable.navigate(true)
  return true
}

object EditSourceOnDoubleClickHandler {
  @JvmStatic
  fun install(component: JComponent) = component.addMouseListener(object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
      // Any double left click navigates here, while the platform's tree handler toggles a node
      // that has children instead.
      if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e) && navigateFrom(component)) e.consume()
    }
  })
}

object EditSourceOnEnterKeyHandler {
  @JvmStatic
  fun install(component: JComponent) = component.addKeyListener(object : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
      if (e.keyCode == KeyEvent.VK_ENTER && navigateFrom(component)) e.consume()
    }
  })
}
