package com.intellij.sarif.viewer.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileTypeManager
import javax.swing.Icon

/**
 * A group of findings in one file.
 * Displays the file name, with the parent directory and the count as secondary text.
 */
internal class FileNode(
  displayPath: String,
  var count: Int,
) : SarifTreeNode() {
  /**
   * The text after the last '/' is shown; a path with no '/' is shown whole.
   */
  override val text: String = displayPath.substringAfterLast('/')
  override val secondaryText: String?
    get() {
      val dir = parentDir
      val countLabel = countText(count)
      // Directory and count are joined by a space, or either is shown alone; the result is null
      // when both are absent.
      return if (dir != null && countLabel != null) "$dir $countLabel" else dir ?: countLabel
    }
  override val identityKey: String = displayPath
  override val icon: Icon = FileTypeManager.getInstance().getFileTypeByFileName(displayPath).icon
    ?: AllIcons.FileTypes.Text
  /**
   * A path with no '/' gives null rather than an empty string, so no stray space appears.
   */
  private val parentDir: String? = displayPath.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }
}
