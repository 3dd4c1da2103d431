package com.intellij.sarif.viewer.model.sarif

/**
 * An object that represents a single SARIF log
 * which contains results of running analysis tools
 * on several different projects
 */
data class SarifLog(
        val version: String,
        val runs: List<Run>?)
