/*
 * Names the analysis tool; its version may be absent and defaults to null.
 */
package com.intellij.sarif.viewer.model.sarif

data class Driver(val name: String?, val version: String? = null)
