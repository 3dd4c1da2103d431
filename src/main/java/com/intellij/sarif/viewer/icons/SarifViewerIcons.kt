package com.intellij.sarif.viewer.icons

import com.intellij.icons.AllIcons
import javax.swing.Icon

/**
 * The plugin's icons. The art is a placeholder: each one is a platform icon.
 */
object SarifViewerIcons {
  @JvmField val Sarif: Icon = AllIcons.FileTypes.Json
  @JvmField val SeverityError: Icon = AllIcons.General.Error
  @JvmField val SeverityWarning: Icon = AllIcons.General.Warning
  @JvmField val SeverityNote: Icon = AllIcons.General.Information
  @JvmField val SeverityNone: Icon = AllIcons.General.Note
}
