/*
 * Represents an analysis tool as a tree node.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.icons.AllIcons
import javax.swing.Icon

internal class ToolNode(toolName: String, count: Int) : SarifTreeNode() {
    override val text: String = toolName
    var count: Int = count
    var reportFileNames: Set<String> = emptySet()
    /**
     * Recomputed on every read, so later changes to count or reportFileNames show up without
     * rebuilding the node.
     */
    override val secondaryText: String?
        get() = toolSecondaryText(reportFileNames, count)
    override val icon: Icon = AllIcons.Nodes.Module
}
