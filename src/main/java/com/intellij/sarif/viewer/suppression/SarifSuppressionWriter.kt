package com.intellij.sarif.viewer.suppression

import com.intellij.openapi.project.Project
import com.intellij.sarif.viewer.model.SarifEntry

/**
 * Strategy interface for writing inline source-comment suppressions into source files.
 * Each implementation handles a specific tool's annotation format (Parasoft, Coverity, etc.).
 */
interface SarifSuppressionWriter {
    /** Returns true if this writer handles the given [toolName] (case-insensitive matching). */
    fun supports(toolName: String): Boolean

    /**
     * Inserts a suppression comment above the target line of [entry].
     * @return true if the comment was successfully inserted.
     */
    fun writeSuppressionComment(project: Project, entry: SarifEntry, justification: String): Boolean

    /**
     * Removes a previously inserted suppression comment from the target line of [entry].
     * @return true if the comment was successfully removed.
     */
    fun removeSuppressionComment(project: Project, entry: SarifEntry): Boolean
}
