// Stand-in for the IDE platform: cancellation of background work.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()

/** The progress of a background task, handed to the task by the host. */
open class ProgressIndicator
