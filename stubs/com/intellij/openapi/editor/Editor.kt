// Stand-in for the IDE platform: documents, the host's text editors, and file drops on the editor area.
package com.intellij.openapi.editor

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Font
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JTextArea
import javax.swing.ToolTipManager
import javax.swing.text.DefaultHighlighter
import javax.swing.text.PlainDocument
import javax.swing.text.Segment

/** The text of a file, with lines split at '\n'; the host's editors show and edit this very text. */
class Document internal constructor(text: CharSequence) {
  internal val swing = PlainDocument().apply { insertString(0, text.toString(), null) }
  private val lines get() = swing.defaultRootElement

  val lineCount: Int get() = lines.elementCount
  val textLength: Int get() = swing.length
  val text: String get() = swing.getText(0, swing.length)
  val charsSequence: CharSequence get() = Segment().also { swing.getText(0, swing.length, it) }

  fun getLineStartOffset(line: Int): Int = lines.getElement(line).startOffset

  /** The offset where the line's text ends, before its line break. */
  fun getLineEndOffset(line: Int): Int = lines.getElement(line).endOffset - 1

  fun getLineNumber(offset: Int): Int = lines.getElementIndex(offset)

  fun getText(range: TextRange): String = swing.getText(range.startOffset, range.length)

  fun insertString(offset: Int, s: CharSequence) = swing.insertString(offset, s.toString(), null)

  fun deleteString(startOffset: Int, endOffset: Int) = swing.remove(startOffset, endOffset - startOffset)
}

/** A text editor of the host, open on [file]; it paints the highlights of the highlighting passes, with their tooltips. */
class Editor internal constructor(val file: VirtualFile, val document: Document) {
  internal var highlights: List<HighlightInfo> = emptyList()
    private set

  internal val component: JTextArea = object : JTextArea(document.swing) {
    override fun getToolTipText(event: MouseEvent): String? {
      val offset = viewToModel2D(event.point)
      val descriptions = highlights.filter { offset in it.startOffset until it.endOffset }.mapNotNull { it.description }
      return if (descriptions.isEmpty()) null else descriptions.joinToString("<br>", "<html>", "</html>", transform = StringUtil::escapeXmlEntities)
    }
  }.apply {
    font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    ToolTipManager.sharedInstance().registerComponent(this)
  }
  private val tags = ArrayList<Any>()

  internal fun showHighlights(infos: List<HighlightInfo>) {
    highlights = infos
    tags.forEach(component.highlighter::removeHighlight)
    tags.clear()
    infos.filter { it.endOffset <= document.textLength }.forEach {
      tags += component.highlighter.addHighlight(it.startOffset, it.endOffset, DefaultHighlighter.DefaultHighlightPainter(it.type.color))
    }
  }
}

class FileDropEvent(val project: Project, val files: List<Path>, val editor: Editor?)

interface FileDropHandler {
  /** Returns true when the drop was handled; otherwise the host offers it to the next handler. */
  suspend fun handleDrop(e: FileDropEvent): Boolean
}
