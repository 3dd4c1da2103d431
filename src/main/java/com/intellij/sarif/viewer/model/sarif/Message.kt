/*
 * Wraps a SARIF message's text, which may be null when absent.
 */
package com.intellij.sarif.viewer.model.sarif

data class Message(val text: String?)
