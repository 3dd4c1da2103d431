// Stand-in for the IDE platform: a message bundle read from a resource bundle and formatted with MessageFormat.
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

open class DynamicBundle(private val owner: Class<*>, private val bundleName: String) {
  private val bundle by lazy { ResourceBundle.getBundle(bundleName, Locale.getDefault(), owner.classLoader) }

  fun getMessage(key: String, vararg params: Any): String = MessageFormat(bundle.getString(key)).format(params)
}
