// Stand-in for the IDE platform: something the IDE can open, such as a place in a file.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)

  fun canNavigate(): Boolean
}
