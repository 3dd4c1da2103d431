// Stand-in for the IDE platform: where a model computes its data; this host's tree models compute on the event thread.
package com.intellij.util.concurrency

import com.intellij.openapi.Disposable

class Invoker private constructor(parent: Disposable) {
  companion object {
    @JvmStatic
    fun forBackgroundPoolWithoutReadAction(parent: Disposable): Invoker = Invoker(parent)
  }
}

interface InvokerSupplier {
  fun getInvoker(): Invoker
}
