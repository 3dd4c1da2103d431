// Stand-in for the IDE platform: a file that lives only in memory.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(name: String, fileType: FileType, private val text: CharSequence) : VirtualFile(name, null) {
  override val isValid: Boolean get() = true

  override fun loadText(): String = text.toString()
}
