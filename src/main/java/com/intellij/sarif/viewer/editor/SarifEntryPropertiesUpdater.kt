/*
 * Pairs a SARIF entry with a function that maps its current properties to new ones.
 */
package com.intellij.sarif.viewer.editor

import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifEntryProperties

class SarifEntryPropertiesUpdater(
  val entry: SarifEntry,
  val update: (SarifEntryProperties) -> SarifEntryProperties,
)
