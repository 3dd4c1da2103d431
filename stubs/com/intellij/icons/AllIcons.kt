// Stand-in for the IDE platform: the platform's icons, as blank placeholders.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

/**
 * Every icon here is an empty, transparent 16×16 image, unlike the platform's drawn icons.
 */
private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

object AllIcons {
  object Actions {
    @JvmField val Cancel = blank()
    @JvmField val Copy = blank()
    @JvmField val EditSource = blank()
    @JvmField val GC = blank()
    @JvmField val ListFiles = blank()
    @JvmField val Redo = blank()
    @JvmField val Refresh = blank()
    @JvmField val Show = blank()
  }

  object Debugger {
    @JvmField val NextStatement = blank()
    @JvmField val ThreadAtBreakpoint = blank()
  }

  object FileTypes {
    @JvmField val Json = blank()
    @JvmField val Text = blank()
  }

  object General {
    @JvmField val Error = blank()
    @JvmField val Filter = blank()
    @JvmField val Information = blank()
    @JvmField val Note = blank()
    @JvmField val Warning = blank()
  }

  object Nodes {
    @JvmField val Module = blank()
    @JvmField val Tag = blank()
  }
}
