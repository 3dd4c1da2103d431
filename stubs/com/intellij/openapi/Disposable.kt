// Stand-in for the IDE platform: something that releases what it holds once it is disposed through Disposer.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
