// Stand-in for the IDE platform: markup helpers.
package com.intellij.xml.util

object XmlStringUtil {
  private val TAG = Regex("<[^>]*>")

  @JvmStatic
  fun stripHtml(text: String): String = text.replace(TAG, "")
}
