// Stand-in for the IDE platform: the id of a plug-in; one instance per id.
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap

class PluginId private constructor(val idString: String) {
  companion object {
    private val ids = ConcurrentHashMap<String, PluginId>()

    @JvmStatic
    fun getId(idString: String): PluginId = ids.computeIfAbsent(idString, ::PluginId)
  }
}
