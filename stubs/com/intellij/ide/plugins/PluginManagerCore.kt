// Stand-in for the IDE platform: the plug-ins that the host found, enabled or disabled.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import standin.StandInApp

class IdeaPluginDescriptor internal constructor(val isEnabled: Boolean)

object PluginManagerCore {
  @JvmStatic
  fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = StandInApp.plugins[id]

  @JvmStatic
  fun isDisabled(id: PluginId): Boolean = StandInApp.plugins[id]?.isEnabled == false
}
