/*
 * Keeps per-entry display properties for SARIF entries, storing only values that differ from each
 * entry's defaults. A read returns the stored value or a freshly computed default. An update batch
 * is applied under one lock, and if any entry changed, every registered listener is called once
 * after the lock is released.
 */
package com.intellij.sarif.viewer.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifEntryProperties
import com.intellij.sarif.viewer.model.getDefaultProperties
import java.util.concurrent.CopyOnWriteArrayList

class SarifEntryPropertiesProvider {
  private val lock = Any()
  private val propertiesMap = HashMap<SarifEntry, SarifEntryProperties>()
  private val changeListeners = CopyOnWriteArrayList<() -> Unit>()

  fun getProperties(entry: SarifEntry): SarifEntryProperties = synchronized(lock) {
    propertiesMap.getOrElse(entry) { getDefaultProperties(entry) }
  }

  fun updateProperties(updaters: List<SarifEntryPropertiesUpdater>) {
    val anyChanged = synchronized(lock) {
      var changed = false
      updaters.forEach { updater ->
        val old = propertiesMap.getOrElse(updater.entry) { getDefaultProperties(updater.entry) }
        val new = updater.update(old)
        if (old != new) {
          // An entry that returns to its defaults is removed rather than stored, so the map holds
          // only overrides.
          if (new == getDefaultProperties(updater.entry)) {
            propertiesMap.remove(updater.entry)
          }
          else {
            propertiesMap[updater.entry] = new
          }
          changed = true
        }
      }
      changed
    }
    // Listeners run after the lock is released, and only once per batch even when several entries
    // changed.
    if (anyChanged) {
      fireChange()
    }
  }

  /**
   * Drops every override without notifying listeners.
   */
  fun reset() {
    synchronized(lock) {
      propertiesMap.clear()
    }
  }

  /**
   * Adds [listener] to be notified when entry properties change.
   * The listener is automatically removed when [parentDisposable] is disposed.
   */
  fun addChangeListener(listener: () -> Unit, parentDisposable: Disposable) {
    changeListeners.add(listener)
    Disposer.register(parentDisposable) { changeListeners.remove(listener) }
  }

  private fun fireChange() {
    changeListeners.forEach { it() }
  }
}
