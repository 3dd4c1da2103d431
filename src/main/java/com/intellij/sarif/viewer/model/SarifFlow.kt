/*
 * Value pairing an optional flow message with its list of thread flows.
 */
package com.intellij.sarif.viewer.model

data class SarifFlow(
    val message: String?,
    val threadFlows: List<SarifThreadFlow>
)
