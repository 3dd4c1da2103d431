/*
 * Looks up localized strings by key in the messages.SarifViewerBundle resource bundle and fills in
 * any parameters.
 */
package com.intellij.sarif.viewer

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

object SarifViewerBundle {
  private const val BUNDLE = "messages.SarifViewerBundle"
  private val bundle = DynamicBundle(SarifViewerBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return bundle.getMessage(key, *params)
  }
}
