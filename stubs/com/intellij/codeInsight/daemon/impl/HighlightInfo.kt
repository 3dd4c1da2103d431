// Stand-in for the IDE platform: highlights, their types, and how a pass hands them to the editor.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import java.awt.Color

class HighlightInfoType private constructor(val severity: HighlightSeverity, internal val color: Color) {
  companion object {
    @JvmField val ERROR = HighlightInfoType(HighlightSeverity.ERROR, Color(255, 190, 190))
    @JvmField val WARNING = HighlightInfoType(HighlightSeverity.WARNING, Color(255, 235, 160))
    @JvmField val WEAK_WARNING = HighlightInfoType(HighlightSeverity.WEAK_WARNING, Color(230, 230, 230))
    @JvmField val INFORMATION = HighlightInfoType(HighlightSeverity.INFORMATION, Color(200, 225, 255))
  }
}

class HighlightInfo private constructor(val type: HighlightInfoType, val startOffset: Int, val endOffset: Int, val description: String?) {
  class Builder internal constructor(private val type: HighlightInfoType) {
    private var range: TextRange? = null
    private var description: String? = null

    fun range(range: TextRange) = apply { this.range = range }

    fun descriptionAndTooltip(description: String) = apply { this.description = description }

    /** The highlight, or null when no range was given. */
    fun create(): HighlightInfo? = range?.let { HighlightInfo(type, it.startOffset, it.endOffset, description) }
  }

  companion object {
    @JvmStatic
    fun newHighlightInfo(type: HighlightInfoType) = Builder(type)
  }
}

object BackgroundUpdateHighlightersUtil {
  /** Replaces the highlights of pass [passId] that lie in [startOffset, endOffset) of [document] with [infos]. */
  @JvmStatic
  fun setHighlightersToEditor(
    project: Project,
    file: PsiFile,
    document: Document,
    startOffset: Int,
    endOffset: Int,
    infos: Collection<HighlightInfo>,
    passId: Int,
  ) = project.host.editors.setHighlights(document, startOffset, endOffset, infos, passId)
}
