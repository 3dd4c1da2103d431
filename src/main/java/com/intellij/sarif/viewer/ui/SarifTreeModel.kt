/*
 * Serves the SARIF tree from one parent-to-children map whose keys match by object identity, on a
 * background invoker tied to the given disposable; replaceChildren swaps in a complete new map and
 * refreshes everything under the root.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.openapi.Disposable
import com.intellij.ui.tree.BaseTreeModel
import com.intellij.util.concurrency.Invoker
import com.intellij.util.concurrency.InvokerSupplier
import java.util.IdentityHashMap
import javax.swing.tree.TreePath

/**
 * Tree model serving children from a parent-to-children identity map.
 * [replaceChildren] swaps the map and fires [treeStructureChanged] from the root.
 */
internal class SarifTreeModel(parent: Disposable) : BaseTreeModel<SarifTreeNode>(), InvokerSupplier {
  private val invoker: Invoker = Invoker.forBackgroundPoolWithoutReadAction(parent)
  private val root = SarifRootNode()

  /**
   * Volatile so a map swapped in on one thread is seen by readers on other threads.
   */
  @Volatile
  private var childrenMap = IdentityHashMap<Any, List<SarifTreeNode>>()

  override fun getInvoker(): Invoker = invoker

  override fun getRoot(): SarifRootNode = root

  /**
   * A parent with no entry in the map, such as a leaf, gets an empty list.
   */
  override fun getChildren(parent: Any): List<SarifTreeNode> = childrenMap[parent].orEmpty()

  fun replaceChildren(newMap: IdentityHashMap<Any, List<SarifTreeNode>>) {
    childrenMap = newMap
    treeStructureChanged(TreePath(arrayOf(root)), null, null)
  }
}
