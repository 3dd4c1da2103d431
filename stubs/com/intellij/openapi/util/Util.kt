// Stand-in for the IDE platform: the disposal tree, text ranges and the localisation annotations.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/** Disposes each registered child before its parent, and every disposable only once. */
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) { children.getOrPut(parent) { ArrayList() }.add(child) }
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable)
    }
    kids?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
}

class NlsContexts {
  annotation class NotificationTitle
  annotation class NotificationContent
}

annotation class NlsSafe
