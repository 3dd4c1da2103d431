package com.intellij.sarif.viewer.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.sarif.viewer.model.SarifFlowStep
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

/** A single step inside a flow. Can navigate to the step's file/line/column. */
internal class FlowStepNode(val step: SarifFlowStep, ordinal: Int) : SarifTreeNode() {
  override val text: String = step.message
  override val identityKey: String = "step:$ordinal"

  // Resolve file at node creation so a missing file can be flagged.
  private val file: VirtualFile? = step.filePath?.let { LocalFileSystem.getInstance().findFileByPath(it.toString()) }
  /**
   * Only a path that was given but not found is flagged; steps without any path are shown
   * normally.
   */
  private val missingFile: Boolean = step.filePath != null && file == null

  override val secondaryText: String? = buildStepLocationText(step)

  // Warning icon + error attributes when the referenced file is not found.
  override val icon: Icon = if (missingFile) AllIcons.General.Warning else AllIcons.Debugger.NextStatement
  override val textAttributes: SimpleTextAttributes =
    if (missingFile) SimpleTextAttributes.ERROR_ATTRIBUTES else SimpleTextAttributes.REGULAR_ATTRIBUTES

  fun createNavigatable(project: Project): OpenFileDescriptor? {
    // Without a resolved file there is nothing to open, so the node cannot navigate.
    val f = file ?: return null
    // A missing line or column falls back to the start of the file or the line.
    val line = step.line ?: 1
    val col = step.column ?: 1
    // SARIF is 1-based; OpenFileDescriptor is 0-based
    return OpenFileDescriptor(project, f, maxOf(line - 1, 0), maxOf(col - 1, 0))
  }
}
