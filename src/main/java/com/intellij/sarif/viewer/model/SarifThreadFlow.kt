/*
 * Holds a thread flow's optional message together with its list of flow steps.
 */
package com.intellij.sarif.viewer.model

data class SarifThreadFlow(val message: String?, val steps: List<SarifFlowStep>)
