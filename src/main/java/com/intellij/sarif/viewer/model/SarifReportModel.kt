/*
 * Immutable list of entries whose filter builds a new model and leaves this one unchanged.
 */
package com.intellij.sarif.viewer.model

data class SarifReportModel(
    val entries: List<SarifEntry>
) {
    fun filteredBy(severities: Set<SarifSeverity>, showSuppressed: Boolean = true): SarifReportModel {
        // An empty severity set gives an empty model, the same result the filter would produce.
        if (severities.isEmpty()) {
            return SarifReportModel(emptyList())
        }
        return SarifReportModel(
            entries.filter {
                // Keeps entries with a selected severity; suppressed ones pass only when
                // showSuppressed is true.
                severities.contains(it.severity) && (showSuppressed || !it.isSuppressed)
            }
        )
    }

    companion object {
        val EMPTY = SarifReportModel(emptyList())
    }
}
