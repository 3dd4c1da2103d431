/*
 * Registers the SARIF file type for the sarif extension and for *.sarif.json and *.sarif*.json
 * names, unless the Qodana plugin is installed and enabled or a standard type named SARIF already
 * exists, in which case nothing is registered.
 */
package com.intellij.sarif.viewer.filetype

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileTypes.FileTypeConsumer
import com.intellij.openapi.fileTypes.FileTypeFactory
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.UnknownFileType

class SarifFileTypeFactory : FileTypeFactory() {
  private companion object {
    private const val SARIF_TYPE_NAME = "SARIF"
    private const val QODANA_PLUGIN_ID = "org.intellij.qodana"
  }

  override fun createFileTypes(consumer: FileTypeConsumer) {
    val qodanaId = PluginId.getId(QODANA_PLUGIN_ID)
    // Both conditions are needed, so a disabled Qodana plugin still lets this factory register.
    if (PluginManagerCore.getPlugin(qodanaId) != null && !PluginManagerCore.isDisabled(qodanaId)) {
      return
    }
    val existing = consumer.getStandardFileTypeByName(SARIF_TYPE_NAME)
    // A name that resolves only to UnknownFileType is treated as free.
    if (existing != null && existing !is UnknownFileType) {
      return
    }
    consumer.consume(SarifFileType, "sarif")
    consumer.consume(
      SarifFileType,
      FileTypeManager.parseFromString("*.sarif.json"),
      FileTypeManager.parseFromString("*.sarif*.json")
    )
  }
}
