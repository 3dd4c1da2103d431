package com.intellij.sarif.viewer.model.sarif

/**
 * Represents the analysis tool that generated the
 * issues included in the SARIF file.
 */
data class Tool(
        val driver: Driver?)
