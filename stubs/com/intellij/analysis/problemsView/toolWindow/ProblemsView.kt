// Stand-in for the IDE platform: the tabs of the Problems tool window.
package com.intellij.analysis.problemsView.toolWindow

import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities

interface ProblemsViewTab {
  fun getName(count: Int): String

  fun getTabId(): String
}

interface ProblemsViewPanelProvider {
  fun create(): ProblemsViewTab?
}

object ProblemsViewToolWindowUtils {
  @JvmStatic
  fun selectTab(project: Project, tabId: String) = SwingUtilities.invokeLater {
    val view = project.host.problemsView
    (0 until view.tabCount).firstOrNull { (view.getComponentAt(it) as? ProblemsViewTab)?.getTabId() == tabId }
      ?.let { view.selectedIndex = it }
  }
}
