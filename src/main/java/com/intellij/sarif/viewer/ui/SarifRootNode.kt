package com.intellij.sarif.viewer.ui

/**
 * Tree root for the SARIF problems view.
 */
internal class SarifRootNode : SarifTreeNode() {
  /**
   * The root has no label of its own.
   */
  override val text: String = ""
}
