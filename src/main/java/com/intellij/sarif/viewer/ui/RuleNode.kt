/*
 * Tree row for a rule, labelled by its id; the count text is recomputed from the mutable count on
 * each read.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.icons.AllIcons
import javax.swing.Icon

class RuleNode(ruleId: String, var count: Int) : SarifTreeNode() {
    override val text: String = ruleId

    override val secondaryText: String?
        get() = countText(count)

    override val icon: Icon = AllIcons.Nodes.Tag
}
