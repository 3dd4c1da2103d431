package com.intellij.sarif.viewer.suppression

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.sarif.viewer.model.SarifEntry
import java.util.concurrent.ConcurrentHashMap

/**
 * Project-level persistence for SARIF suppressions.
 */
@Service(Service.Level.PROJECT)
@State(
    name = "SarifSuppressionState",
    storages = [Storage("sarifViewer.xml")]
)
class SarifSuppressionService(private val project: Project) :
    PersistentStateComponent<SarifSuppressionService.SuppressionState> {

    /**
     * Replaced wholesale by loadState, so never cache suppressedKeys outside this service.
     */
    private var state = SuppressionState()

    class SuppressionState {
        /**
         * Set of suppressed issue keys in format: toolName::ruleId::displayPath::line
         */
        var suppressedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    fun isSuppressed(entry: SarifEntry): Boolean {
        // True for suppressions from the SARIF data as well as local ones; use isLocallySuppressed
        // to tell them apart.
        return entry.isSuppressed || state.suppressedKeys.contains(keyFor(entry))
    }

    fun suppress(entry: SarifEntry) {
        state.suppressedKeys.add(keyFor(entry))
    }

    /**
     * Reverse a previous [suppress] call by removing the entry from the suppressed set.
     *
     * Idempotent: calling on an entry that was never suppressed is a no-op.
     */
    fun unsuppress(entry: SarifEntry) {
        // Removes only a key built from the same four fields, so a changed path or line leaves the
        // old key behind.
        state.suppressedKeys.remove(keyFor(entry))
    }

    /**
     * True only for entries whose key lives in this project's suppressed key set.
     * Entries that are marked suppressed by the SARIF data itself return false.
     */
    fun isLocallySuppressed(entry: SarifEntry): Boolean =
        state.suppressedKeys.contains(keyFor(entry))

    override fun getState(): SuppressionState = state

    override fun loadState(state: SuppressionState) {
        this.state = state
    }

    companion object {
        /**
         * This key is saved in the project's xml file.
         * Format: toolName::ruleId::displayPath::line
         */
        fun keyFor(entry: SarifEntry): String =
            "${entry.toolName}::${entry.ruleId}::${entry.displayPath}::${entry.line ?: 0}"

        fun getInstance(project: Project): SarifSuppressionService = project.getService(SarifSuppressionService::class.java)
    }
}
