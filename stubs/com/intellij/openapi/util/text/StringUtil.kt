// Stand-in for the IDE platform: string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun escapeXmlEntities(text: String): String = buildString {
    for (ch in text) {
      when (ch) {
        '&' -> append("&amp;")
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '"' -> append("&quot;")
        '\'' -> append("&#39;")
        else -> append(ch)
      }
    }
  }
}
