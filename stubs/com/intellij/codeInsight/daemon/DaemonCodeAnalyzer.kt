// Stand-in for the IDE platform: the daemon that runs the highlighting passes of a project's open editors.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project

class DaemonCodeAnalyzer(private val project: Project) {
  /** Runs the registered passes again for every open editor of the project. */
  fun restart() = project.host.editors.restartDaemon()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
  }
}
