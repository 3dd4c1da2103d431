/*
 * Builds the tree row for one SARIF location. The entry's path is resolved on the local file
 * system once, at construction. Whether that lookup fails decides the icon and text style, and
 * whether a navigation target can exist. The properties' isMissing flag swaps the location text
 * for an error-styled not-found status.
 */
package com.intellij.sarif.viewer.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifEntryProperties
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon
import kotlin.math.max

class LocationNode(
    val entry: SarifEntry,
    private val properties: SarifEntryProperties
) : SarifTreeNode() {
    private val file: VirtualFile? = entry.filePath?.let { LocalFileSystem.getInstance().findFileByPath(it.toString()) }
    /**
     * Flagged only when a path was given but did not resolve; entries without a path are not
     * flagged.
     */
    private val missingFile = entry.filePath != null && file == null
    private val notFound = properties.isMissing
    override val text: String = SarifMessageSanitizer.sanitize(entry.message)
    override val secondaryText: String? = if (notFound) null else buildLocationText(entry, properties)
    override val statusText: String? = if (notFound) SarifViewerBundle.message("sarif.problem.not.found") else null
    override val statusAttributes: SimpleTextAttributes? = if (notFound) SimpleTextAttributes.ERROR_ATTRIBUTES else null
    override val icon: Icon = when {
        missingFile -> AllIcons.General.Warning
        else -> entry.severity.icon
    }

    override val textAttributes = when {
        // Suppression wins over a missing file, so a suppressed unresolved entry is struck
        // through, not shown in red.
        entry.isSuppressed -> SimpleTextAttributes(SimpleTextAttributes.STYLE_STRIKEOUT, null)
        missingFile -> SimpleTextAttributes.ERROR_ATTRIBUTES
        else -> SimpleTextAttributes.REGULAR_ATTRIBUTES
    }

    fun createNavigatable(project: Project): OpenFileDescriptor? {
        // With no resolved file there is nothing to open, so the result is null.
        val targetFile = file ?: return null
        val line = properties.line.takeIf { it > 0 } ?: entry.line ?: 1
        val column = properties.column.takeIf { it > 0 } ?: entry.column ?: 1
        return OpenFileDescriptor(project, targetFile, max(line - 1, 0), max(column - 1, 0))
    }
}
