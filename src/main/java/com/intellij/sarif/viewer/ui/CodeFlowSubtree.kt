/*
 * Groups tree nodes: locations, plus flow and thread-flow nodes, each paired with its child nodes.
 */
package com.intellij.sarif.viewer.ui

internal data class CodeFlowSubtree(
  val locationChildren: List<SarifTreeNode>,
  val flowChildren: List<Pair<SarifTreeNode, List<SarifTreeNode>>>,
  val threadFlowChildren: List<Pair<SarifTreeNode, List<SarifTreeNode>>>,
)
