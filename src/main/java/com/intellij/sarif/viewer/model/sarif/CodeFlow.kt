/*
 * A SARIF code flow, with an optional message and a nullable list of thread flows.
 */
package com.intellij.sarif.viewer.model.sarif

data class CodeFlow(val message: Message? = null, val threadFlows: List<ThreadFlow>?)
