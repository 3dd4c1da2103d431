/*
 * Maps each SARIF result level to an IDE highlight severity and an icon; a missing or unrecognized
 * level resolves to NONE, which highlights as a weak warning.
 */
package com.intellij.sarif.viewer.model

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.sarif.viewer.icons.SarifViewerIcons
import com.intellij.sarif.viewer.model.sarif.Level
import javax.swing.Icon

enum class SarifSeverity(val highlightSeverity: HighlightSeverity, val icon: Icon) {
  ERROR(HighlightSeverity.ERROR, SarifViewerIcons.SeverityError),
  WARNING(HighlightSeverity.WARNING, SarifViewerIcons.SeverityWarning),
  NOTE(HighlightSeverity.INFORMATION, SarifViewerIcons.SeverityNote),
  NONE(HighlightSeverity.WEAK_WARNING, SarifViewerIcons.SeverityNone);

  companion object {
    fun fromLevel(level: Level?) = when (level) {
      Level.error -> ERROR
      Level.warning -> WARNING
      Level.note -> NOTE
      Level.none, null -> NONE
    }

    /**
     * Text outside the four level names, such as "fatal", parses to null in Level.fromString and
     * so ends up as NONE.
     */
    fun fromString(levelString: String?) = fromLevel(Level.fromString(levelString))
  }
}
