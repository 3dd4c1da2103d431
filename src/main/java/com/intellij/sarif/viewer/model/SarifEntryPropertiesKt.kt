package com.intellij.sarif.viewer.model

/**
 * A null line or column becomes -1, the "unknown" value of SarifEntryProperties.
 */
val SarifEntry.defaultProperties get() = SarifEntryProperties(
  isMissing = false,
  line = line ?: -1,
  column = column ?: -1,
)
