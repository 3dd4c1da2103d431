package com.intellij.sarif.viewer.model.sarif

/**
 * Represents a single invocation of a static analysis tool
 * on a project
 */
data class Run(
        val tool: Tool?,
        val results: List<Result>?)
