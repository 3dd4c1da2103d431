package com.intellij.sarif.viewer.editor

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifSeverity
import com.intellij.sarif.viewer.service.SarifViewerProjectService
import com.intellij.sarif.viewer.suppression.SarifSuppressionService

/**
 * Highlights the SARIF entries for this file's path and records whether each one could be placed
 * exactly.
 */
class SarifHighlightingPass(
  private val file: PsiFile,
  editor: Editor,
  private val service: SarifViewerProjectService,
) : TextEditorHighlightingPass(file.project, editor.document), DumbAware {

  private val highlights = ArrayList<HighlightInfo>()
  private val propertiesUpdaters = ArrayList<SarifEntryPropertiesUpdater>()

  override fun doCollectInformation(progress: ProgressIndicator) {
    val virtualFile = file.virtualFile ?: return
    val filePath = try {
      virtualFile.toNioPath()
    }
    catch (_: UnsupportedOperationException) {
      return
    }
    val suppressionService = SarifSuppressionService.getInstance(myProject)
    service.model.entries.filter { entry ->
      entry.filePath != null && entry.filePath == filePath && !suppressionService.isSuppressed(entry)
    }.forEach { entry ->
      processEntry(entry)
    }

    // Everything is done in the collect phase, which is why doApplyInformationToEditor is empty.
    service.propertiesProvider.updateProperties(propertiesUpdaters)
    // The range covers the whole file, so this pass's highlighters from earlier runs are replaced.
    BackgroundUpdateHighlightersUtil.setHighlightersToEditor(
      myProject, file, document, 0, file.textLength, highlights, id
    )
  }

  override fun doApplyInformationToEditor() {}

  private fun processEntry(entry: SarifEntry) {
    val startLine = entry.line ?: return
    // SARIF lines are 1-based and document lines are 0-based. Line 0 or a line past the end marks
    // the entry missing.
    val lineIndex = startLine - 1
    if (lineIndex < 0 || lineIndex >= document.lineCount) {
      propertiesUpdaters.add(SarifEntryPropertiesUpdater(entry) { it.copy(isMissing = true) })
      return
    }

    val lineStart = document.getLineStartOffset(lineIndex)
    val lineEnd = document.getLineEndOffset(lineIndex)

    // An empty line has nothing to highlight.
    if (lineStart >= lineEnd) {
      propertiesUpdaters.add(SarifEntryPropertiesUpdater(entry) { it.copy(isMissing = true) })
      return
    }

    val highlightRange = computeHighlightRange(entry, lineStart, lineEnd)
    if (highlightRange == null) {
      propertiesUpdaters.add(SarifEntryPropertiesUpdater(entry) { it.copy(isMissing = true) })
      return
    }

    buildHighlightInfo(entry, highlightRange)?.let { highlights.add(it) }

    // Update cached line/column from the actual highlight position for accurate display
    val actualLine = document.getLineNumber(highlightRange.startOffset)
    val actualLineStart = document.getLineStartOffset(actualLine)
    // The column here is 0-based and is stored below as 1-based. For example, offset 104 on a line
    // starting at 100 gives column 5.
    val actualColumn = highlightRange.startOffset - actualLineStart

    propertiesUpdaters.add(SarifEntryPropertiesUpdater(entry) {
      it.copy(isMissing = false, line = actualLine + 1, column = actualColumn + 1)
    })
  }

  private fun buildHighlightInfo(entry: SarifEntry, range: TextRange): HighlightInfo? {
    val infoType = severityToInfoType(entry.severity)
    val tooltip = "${entry.toolName}: ${entry.ruleId} — ${entry.message}"

    return HighlightInfo.newHighlightInfo(infoType)
      .range(range)
      .descriptionAndTooltip(tooltip)
      .create()
  }

  /**
   * Computes the PSI-element-precise highlight range for a SARIF entry.
   *
   * If the entry has a column, attempts to find the PSI element at that position
   * and uses its text range (clamped to the line). This gives precise word-level
   * highlighting. If no column is available, or the PSI element is not found,
   * falls back to the full line content (trimmed of leading whitespace).
   */
  private fun computeHighlightRange(entry: SarifEntry, lineStart: Int, lineEnd: Int): TextRange? {
    // Try precise column-based PSI element resolution
    entry.column?.let { col ->
      val offset = (lineStart + (col - 1)).coerceAtLeast(lineStart).coerceAtMost(lineEnd)
      // Column 1 maps to lineStart. A column beyond the line clamps to lineEnd, fails this check,
      // and falls back to the whole line.
      if (offset < lineEnd) {
        findElementRange(offset, lineStart, lineEnd)?.let { return it }
      }
    }

    // Fallback: full line range, trimmed of leading whitespace
    val text = document.charsSequence
    var start = lineStart
    // Leading whitespace is skipped. A whitespace-only line yields null.
    while (start < lineEnd && text[start].isWhitespace()) start++
    if (start >= lineEnd) return null

    return TextRange(start, lineEnd)
  }

  /**
   * Finds the PSI element at [offset] and returns its text range clamped to
   * the line bounds [lineStart, lineEnd). Returns null if no element is found.
   */
  private fun findElementRange(offset: Int, lineStart: Int, lineEnd: Int): TextRange? {
    val element = file.findElementAt(offset) ?: return null
    val elementRange = element.textRange ?: return null
    // An element spanning several lines is cut to this line. A range emptied by clamping returns
    // null and triggers the line fallback.
    val clampedStart = elementRange.startOffset.coerceAtLeast(lineStart)
    val clampedEnd = elementRange.endOffset.coerceAtMost(lineEnd)
    if (clampedStart >= clampedEnd) return null
    return TextRange(clampedStart, clampedEnd)
  }

  companion object {
    private fun severityToInfoType(severity: SarifSeverity): HighlightInfoType = when (severity) {
      SarifSeverity.ERROR -> HighlightInfoType.ERROR
      SarifSeverity.WARNING -> HighlightInfoType.WARNING
      SarifSeverity.NOTE -> HighlightInfoType.INFORMATION
      SarifSeverity.NONE -> HighlightInfoType.WEAK_WARNING
    }
  }
}
