package com.intellij.sarif.viewer.ui

import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

sealed class SarifTreeNode {
  /** Key identifying the node; defaults to [text]. */
  open val identityKey: String get() = text

  @get:NlsSafe abstract val text: String

  /** Optional grayed text shown after [text]. */
  @get:NlsSafe open val secondaryText: String? = null

  /** Optional status marker shown after [text]; drawn with [statusAttributes] or error attributes. */
  @get:NlsSafe open val statusText: String? = null
  open val statusAttributes: SimpleTextAttributes? = null

  /** Node icon; `null` draws none. */
  open val icon: Icon? = null

  /** Attributes used to draw [text]. */
  open val textAttributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES
}
