package com.intellij.sarif.viewer.suppression

/**
 * Registry of [SarifSuppressionWriter] implementations.
 * Maps tool names to the appropriate writer strategy.
 */
object SarifSuppressionWriters {

    /**
     * Order matters. findFor returns the first match, so a name matching both writers goes to
     * Parasoft.
     */
    private val writers: List<SarifSuppressionWriter> = listOf(
        ParasoftSuppressionWriter,
        CoveritySuppressionWriter,
    )

    /** Returns the first writer that [supports][SarifSuppressionWriter.supports] the given tool name, or null. */
    fun findFor(toolName: String): SarifSuppressionWriter? =
        writers.firstOrNull { it.supports(toolName) }
}
