/*
 * Parses SARIF severity text into one of four levels, ignoring case via the root locale; null or
 * any other text gives null.
 */
package com.intellij.sarif.viewer.model.sarif

import java.util.Locale

/**
 * Level of the result - the severity
 */
enum class Level {
  error,
  warning,
  note,
  none;

  companion object {
    fun fromString(s: String?): Level? {
      return when (s?.lowercase(Locale.ROOT)) {
        "none" -> none
        "note" -> note
        "error" -> error
        "warning" -> warning
        else -> null
      }
    }
  }
}
