/*
 * Holds flat flow nodes, plus thread-flow nodes each paired with its child nodes.
 */
package com.intellij.sarif.viewer.ui

internal data class FlowSubtree(
  val flowChildren: List<SarifTreeNode>,
  val threadFlowChildren: List<Pair<SarifTreeNode, List<SarifTreeNode>>>,
)
