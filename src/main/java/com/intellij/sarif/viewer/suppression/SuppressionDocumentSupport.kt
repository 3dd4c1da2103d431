package com.intellij.sarif.viewer.suppression

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.sarif.viewer.model.SarifEntry

/**
 * Returns the text of the line at [lineIndex], without the line separator.
 */
private fun lineText(document: Document, lineIndex: Int): String {
  val start = document.getLineStartOffset(lineIndex)
  val end = document.getLineEndOffset(lineIndex)
  return document.getText(TextRange(start, end))
}

/**
 * Replaces double quotes with single quotes and line breaks with spaces,
 * so the justification fits into a one-line comment.
 */
internal fun sanitizeJustification(justification: String): String =
  justification.replace("\"", "'").replace("\n", " ").replace("\r", " ")

/**
 * Inserts [comment] on its own line immediately above [entry]'s source location,
 * using the same leading indentation as that line.
 */
internal fun insertCommentAboveLine(project: Project, entry: SarifEntry, commandName: String, comment: String): Boolean {
  val filePath = entry.filePath ?: return false
  val line = entry.line ?: return false
  val file = LocalFileSystem.getInstance().findFileByNioFile(filePath) ?: return false
  val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
  // SARIF lines are 1-based and document lines 0-based, so reported line 1 maps to index 0.
  val lineIdx = line - 1

  // A line of 0 or less, or one past the end of the document, returns false without editing
  // anything.
  if (lineIdx < 0 || lineIdx >= document.lineCount) return false

  // The edit runs as a named write command, so it can be undone as one step under commandName.
  WriteCommandAction.runWriteCommandAction(project, commandName, null, Runnable {
    val lineStart = document.getLineStartOffset(lineIdx)
    // Only leading spaces and tabs are copied, so the comment lines up with the flagged code.
    val indent = lineText(document, lineIdx).takeWhile { it == ' ' || it == '\t' }
    // Inserting at the line start pushes the flagged code down one line, so the comment now sits
    // at the reported index.
    document.insertString(lineStart, indent + comment + "\n")
  })
  return true
}

/**
 * Searches the suppressor's own comment placement (target line, target-1) for a line whose
 * trimmed text satisfies [isOwnComment] and contains [entry]'s ruleId, then deletes that line.
 */
internal fun removeCommentAboveLine(
  project: Project,
  entry: SarifEntry,
  commandName: String,
  isOwnComment: (trimmed: String) -> Boolean
): Boolean {
  val filePath = entry.filePath ?: return false
  val line = entry.line ?: return false
  val file = LocalFileSystem.getInstance().findFileByNioFile(filePath) ?: return false
  val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
  val lineIdx = line - 1

  if (lineIdx < 0 || lineIdx >= document.lineCount) return false

  // The reported line is checked first because an inserted comment takes that index. The line
  // above is checked next, in case the results now point at the moved code.
  val commentLine = listOfNotNull(
    lineIdx.takeIf { it < document.lineCount },
    (lineIdx - 1).takeIf { it >= 0 }
  ).firstOrNull { ln ->
    val trimmed = lineText(document, ln).trim()
    // Matching the ruleId keeps this from deleting a suppression comment written for another rule.
    isOwnComment(trimmed) && trimmed.contains(entry.ruleId)
  } ?: return false

  WriteCommandAction.runWriteCommandAction(project, commandName, null, Runnable {
    val lineStart = document.getLineStartOffset(commentLine)
    // The +1 removes the line break too. It is clamped because the last line has no trailing
    // newline.
    val lineEnd = document.getLineEndOffset(commentLine) + 1 // include trailing newline
    document.deleteString(lineStart, lineEnd.coerceAtMost(document.textLength))
  })
  return true
}
