/*
 * Supplies the Problems View with a SARIF tab, building a new SarifProblemsViewTab for this
 * project on each create call.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewPanelProvider
import com.intellij.analysis.problemsView.toolWindow.ProblemsViewTab
import com.intellij.openapi.project.Project

class SarifProblemsViewPanelProvider(private val project: Project) : ProblemsViewPanelProvider {
    override fun create(): ProblemsViewTab = SarifProblemsViewTab(project)
}
