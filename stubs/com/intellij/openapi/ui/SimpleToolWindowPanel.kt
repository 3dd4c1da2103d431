// Stand-in for the IDE platform: a tool window panel with a toolbar and a content.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

open class SimpleToolWindowPanel(private val vertical: Boolean, borderless: Boolean) : JPanel(BorderLayout()) {
  private var content: JComponent? = null

  var toolbar: JComponent? = null
    set(value) {
      field?.let(::remove)
      field = value
      // Vertical puts the toolbar at WEST here; the platform puts it at NORTH then.
      value?.let { add(it, if (vertical) BorderLayout.WEST else BorderLayout.NORTH) }
      revalidate()
    }

  init {
    if (!borderless) border = BorderFactory.createEtchedBorder()
  }

  fun setContent(component: JComponent) {
    content?.let(::remove)
    content = component
    add(component, BorderLayout.CENTER)
    revalidate()
  }
}
