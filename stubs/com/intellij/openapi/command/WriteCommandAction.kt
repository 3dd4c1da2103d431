// Stand-in for the IDE platform: runs an edit of documents as one command under the write lock.
package com.intellij.openapi.command

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project

object WriteCommandAction {
  @JvmStatic
  fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable) =
    writeAction(runnable::run)
}
