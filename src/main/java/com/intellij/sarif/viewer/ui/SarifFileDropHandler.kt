/*
 * Imports SARIF files dropped onto the editor area. The dropped paths are filtered with
 * SarifFileUtil.isSarifPath and passed to the project's SarifViewerProjectService. Then the SARIF
 * tab is selected in the Problems View on the EDT.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewToolWindowUtils
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.FileDropEvent
import com.intellij.openapi.editor.FileDropHandler
import com.intellij.sarif.viewer.service.SarifViewerProjectService
import com.intellij.sarif.viewer.util.SarifFileUtil
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Routes `.sarif` files dropped onto the editor area to the SARIF problems view. */
class SarifFileDropHandler : FileDropHandler {
    override suspend fun handleDrop(e: FileDropEvent): Boolean {
        val paths = sarifPaths(e)
        // With no SARIF path among the files, the drop is reported as not handled and nothing is
        // imported.
        if (paths.isEmpty()) return false
        importSarif(e, paths)
        return true
    }

    private fun sarifPaths(e: FileDropEvent): List<Path> = e.files.filter(SarifFileUtil::isSarifPath)

    private suspend fun importSarif(e: FileDropEvent, paths: List<Path>) {
        val service = e.project.service<SarifViewerProjectService>()

        service.importPaths(paths)

        // Selecting the tab is UI work, so it runs on the EDT after importPaths returns.
        withContext(Dispatchers.EDT) {
            ProblemsViewToolWindowUtils.selectTab(e.project, SarifProblemsViewTab.ID)
        }
    }
}
