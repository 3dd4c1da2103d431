package com.intellij.sarif.viewer.model.sarif

/**
 *  Represents a single step in a threadFlow.
 *
 *  @param location	A location visited by an analysis tool while simulating or monitoring the execution
 *  of a program.
 *  @param module The name of the module that contains the code of the flow location. If a module
 *  name cannot be programmatically determined then a developer-readable name for the module
 *  SHOULD be provided.
 *  @param executionOrder An integer representing a sequence number for other steps in the
 *  thread flow.
 *  @param importance Specifies the importance of this location in understanding the code flow in which it
 *  occurs.
 *  @param kinds	A set of distinct strings that categorize the thread flow location.
 */
data class ThreadFlowLocation(
        val location: Location? = null,
        val module: String? = null,
        val executionOrder: Int? = null,
        val nestingLevel: Int? = null,
        val importance: String? = null,
        val kinds: List<String>? = null)
