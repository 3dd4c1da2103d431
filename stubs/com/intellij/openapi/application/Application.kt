// Stand-in for the IDE platform: the application's event thread (Swing's), and its read/write lock.
package com.intellij.openapi.application

import java.awt.Component
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.swing.SwingUtilities
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

class Application internal constructor() {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  /** Modal dialogs are not part of this host, so every modality state runs the same way. */
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

class ModalityState private constructor(component: Component) {
  companion object {
    @JvmStatic
    fun stateForComponent(component: Component): ModalityState = ModalityState(component)
  }
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

private val modelLock = ReentrantReadWriteLock()

suspend fun <T> readAction(action: () -> T): T = modelLock.read(action)

internal fun <T> writeAction(action: () -> T): T = modelLock.write(action)
