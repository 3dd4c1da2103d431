// Stand-in for the IDE platform: the clipboard; without a display, one of the host's own.
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  private val clipboard =
    if (GraphicsEnvironment.isHeadless()) Clipboard("CopyPasteManager") else Toolkit.getDefaultToolkit().systemClipboard

  fun setContents(content: Transferable) = clipboard.setContents(content, null)

  fun getContents(flavor: DataFlavor): Any? = clipboard.getData(flavor)

  companion object {
    private val shared by lazy { CopyPasteManager() }

    @JvmStatic
    fun getInstance(): CopyPasteManager = shared
  }
}
