package com.intellij.sarif.viewer.ui

/**
 * Metadata captured per visible row: whether it is a location row and the chain of its parents.
 */
internal data class RowSnapshot(val isLocation: Boolean, val parentChain: List<String>)
