// Stand-in for the IDE platform: a drop target on a component, through Swing's TransferHandler.
package com.intellij.ide.dnd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.InvalidDnDOperationException
import javax.swing.JComponent
import javax.swing.TransferHandler

/**
 * A drag over the component, or its drop. AWT gives a drop's data only once the drop is accepted, but asks whether
 * it is accepted before that; the data read during the drag over the component answers until then.
 */
class DnDEvent internal constructor(private val support: TransferHandler.TransferSupport, private val dragData: MutableMap<DataFlavor, Any?>) {
  internal var isDropPossible = false
    private set

  fun isDataFlavorSupported(flavor: DataFlavor): Boolean = support.isDataFlavorSupported(flavor)

  fun getTransferData(flavor: DataFlavor): Any? = try {
    support.transferable.getTransferData(flavor).also { dragData[flavor] = it }
  }
  catch (e: InvalidDnDOperationException) {
    if (flavor in dragData) dragData[flavor] else throw e
  }

  fun setDropPossible(possible: Boolean) {
    isDropPossible = possible
  }
}

fun interface DnDTargetChecker {
  fun update(event: DnDEvent): Boolean
}

fun interface DnDDropHandler {
  fun drop(event: DnDEvent)
}

object DnDSupport {
  @JvmStatic
  fun createBuilder(component: JComponent) = DnDSupportBuilder(component)
}

class DnDSupportBuilder internal constructor(private val component: JComponent) {
  private var checker: DnDTargetChecker? = null
  private var handler: DnDDropHandler? = null
  private var parent: Disposable? = null
  private val dragData = HashMap<DataFlavor, Any?>()

  fun setTargetChecker(checker: DnDTargetChecker) = apply { this.checker = checker }

  fun setDropHandler(handler: DnDDropHandler) = apply { this.handler = handler }

  fun setDisposableParent(parent: Disposable) = apply { this.parent = parent }

  /** Swing's drop target takes drops from other applications as well, so there is nothing more to enable. */
  fun enableAsNativeTarget() = this

  fun install() {
    component.transferHandler = object : TransferHandler() {
      override fun canImport(support: TransferSupport): Boolean {
        val event = DnDEvent(support, dragData)
        checker?.update(event) ?: event.setDropPossible(true)
        return event.isDropPossible
      }

      override fun importData(support: TransferSupport): Boolean {
        if (!canImport(support)) return false
        handler?.drop(DnDEvent(support, dragData))
        dragData.clear()
        return true
      }
    }
    parent?.let { Disposer.register(it) { component.transferHandler = null } }
  }
}
