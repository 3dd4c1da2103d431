package com.intellij.sarif.viewer.startup

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.sarif.viewer.service.SarifViewerProjectService

/**
 * Re-establishes runtime SARIF state for a project after IDE startup or window reopen.
 */
class SarifViewerStartupActivity : ProjectActivity {
  /**
   * Runs after each project opens, so state restored by the platform is acted on again.
   */
  override suspend fun execute(project: Project) {
    project.service<SarifViewerProjectService>().reloadFromState()
  }
}
