/*
 * Lets the user pick one or more SARIF files in a file chooser, hands their paths to the project's
 * SARIF viewer service to import, and then selects the SARIF tab in the Problems view. Because it
 * is dumb-aware, the action stays available while indexing runs.
 */
package com.intellij.sarif.viewer.actions

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewToolWindowUtils
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.service.SarifViewerProjectService
import com.intellij.sarif.viewer.ui.SarifProblemsViewTab
import com.intellij.sarif.viewer.util.SarifFileUtil

class ImportSarifAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val descriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor().apply {
      title = SarifViewerBundle.message("action.SarifViewer.ImportSarifAction.text")
      description = SarifViewerBundle.message("action.SarifViewer.ImportSarifAction.description")
      withFileFilter { file -> SarifFileUtil.isSarifVirtualFile(file) }
    }
    FileChooser.chooseFiles(descriptor, project, null) { files ->
      val paths = files.mapNotNull { if (SarifFileUtil.isSarifVirtualFile(it)) it.toNioPath() else null }
      // When no valid path remains, neither the service nor the tab is touched.
      if (paths.isEmpty()) return@chooseFiles
      val service = project.service<SarifViewerProjectService>()
      service.importPaths(paths)
      ProblemsViewToolWindowUtils.selectTab(project, SarifProblemsViewTab.ID)
    }
  }
}
