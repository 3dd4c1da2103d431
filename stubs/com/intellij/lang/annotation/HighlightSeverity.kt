// Stand-in for the IDE platform: the severities of problems, ordered by value.
package com.intellij.lang.annotation

class HighlightSeverity private constructor(val name: String, val value: Int) {
  override fun toString() = name

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}
