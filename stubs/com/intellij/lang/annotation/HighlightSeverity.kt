// Stand-in for the IDE platform: the severities of problems.
package com.intellij.lang.annotation

class HighlightSeverity private constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION")
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING")
    @JvmField val WARNING = HighlightSeverity("WARNING")
    @JvmField val ERROR = HighlightSeverity("ERROR")
  }
}
