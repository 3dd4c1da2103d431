package com.intellij.sarif.viewer.ui

import com.intellij.icons.AllIcons
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.SarifFlow
import javax.swing.Icon

/** Node for a single flow; falls back to a numbered default name when the flow has no message. */
internal class FlowNode(flow: SarifFlow, ordinal: Int) : SarifTreeNode() {
  /**
   * Blank messages count as absent. The default name counts from 1, so ordinal 0 is shown as 1.
   */
  override val text: String = flow.message?.takeIf { it.isNotBlank() }
    ?: SarifViewerBundle.message("sarif.flow.default.name", ordinal + 1)
  /**
   * Keyed by position rather than by message, so flows with the same message stay distinct.
   */
  override val identityKey: String = "flow:$ordinal"
  override val icon: Icon = AllIcons.Actions.ListFiles
}
