package com.intellij.sarif.viewer.model.sarif

/**
 *  Represents a sequence of code locations that specify a path through a single thread of execution such
 *  as an operating system or fiber.
 *
 *  @param message A message relevant to the thread flow.
 *  @param locations The sequence of code locations that comprise the thread flow.
 *  @param id An string that uniquely identifies the threadFlow within the codeFlow in which it occurs.
 */
data class ThreadFlow(
        val id: String? = null,
        val message: Message? = null,
        val locations: List<ThreadFlowLocation>?)
