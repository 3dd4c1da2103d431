/*
 * Registers SARIF as a JSON-based file type with its own name, extension and icon, and routes
 * opening such a file to an import. Opening resolves a local path, passes it to the project
 * service and then switches the problems view to the SARIF tab.
 */
package com.intellij.sarif.viewer.filetype

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewToolWindowUtils
import com.intellij.json.JsonFileType
import com.intellij.openapi.fileTypes.INativeFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.icons.SarifViewerIcons
import com.intellij.sarif.viewer.service.SarifViewerProjectService
import com.intellij.sarif.viewer.ui.SarifProblemsViewTab
import javax.swing.Icon

/**
 * File type for SARIF files; opening one imports it into the SARIF problems view.
 */
object SarifFileType : JsonFileType(), INativeFileType {
  override fun getName(): String = "SARIF"

  override fun getDescription(): String = SarifViewerBundle.message("sarif.filetype.description")

  override fun getDefaultExtension(): String = "sarif"

  override fun getIcon(): Icon = SarifViewerIcons.Sarif

  override fun openFileInAssociatedApplication(project: Project?, file: VirtualFile): Boolean {
    if (project == null) return false
    // A file with no local filesystem path makes toNioPath throw, and opening then reports failure
    // instead of importing.
    val path = try {
      file.toNioPath()
    } catch (_: UnsupportedOperationException) {
      return false
    }
    val service = project.getService(SarifViewerProjectService::class.java) ?: return false
    service.importPaths(listOf(path))
    ProblemsViewToolWindowUtils.selectTab(project, SarifProblemsViewTab.ID)
    // Returning true tells the platform the open was handled here.
    return true
  }

  /**
   * Turning off the native icon keeps the SARIF icon from getIcon in use.
   */
  override fun useNativeIcon(): Boolean = false
}
