package com.intellij.sarif.viewer.model

/**
 * A null line or column becomes -1, the "unknown" value of SarifEntryProperties.
 */
fun getDefaultProperties(entry: SarifEntry) = SarifEntryProperties(
  isMissing = false,
  line = entry.line ?: -1,
  column = entry.column ?: -1,
)
