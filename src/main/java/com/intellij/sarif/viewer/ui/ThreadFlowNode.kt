/*
 * Represents one SARIF thread flow as a tree node, showing its step count beside the label.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.icons.AllIcons
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.SarifThreadFlow
import javax.swing.Icon

internal class ThreadFlowNode(threadFlow: SarifThreadFlow, ordinal: Int) : SarifTreeNode() {
    /**
     * A null or blank message falls back to a default name numbered from one, so ordinal 0
     * displays as 1.
     */
    override val text: String = threadFlow.message?.takeIf { it.isNotBlank() }
        ?: SarifViewerBundle.message("sarif.thread.flow.default.name", ordinal + 1)

    override val identityKey: String = "threadFlow:$ordinal"
    override val secondaryText: String = SarifViewerBundle.message("sarif.flow.step.count", threadFlow.steps.size)
    override val icon: Icon = AllIcons.Debugger.ThreadAtBreakpoint
}
