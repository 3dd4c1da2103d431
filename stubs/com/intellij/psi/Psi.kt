// Stand-in for the IDE platform: a file's text as tokens, and files made from text.
package com.intellij.psi

import com.intellij.json.JsonFileType
import com.intellij.json.psi.JsonFile
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.testFramework.LightVirtualFile
import com.intellij.openapi.vfs.VirtualFile

open class PsiElement(val textRange: TextRange)

open class PsiFile internal constructor(val project: Project, val virtualFile: VirtualFile?, internal val document: Document) {
  val textLength: Int get() = document.textLength

  /** The token at [offset]: a run of letters, digits and underscores, a run of white space, or one other character. */
  fun findElementAt(offset: Int): PsiElement? {
    val text = document.charsSequence
    if (offset !in text.indices) return null
    fun kind(c: Char) = when {
      c.isLetterOrDigit() || c == '_' -> 0
      c.isWhitespace() -> 1
      else -> 2
    }
    val kind = kind(text[offset])
    if (kind == 2) return PsiElement(TextRange(offset, offset + 1))
    var start = offset
    while (start > 0 && kind(text[start - 1]) == kind) start--
    var end = offset + 1
    while (end < text.length && kind(text[end]) == kind) end++
    return PsiElement(TextRange(start, end))
  }
}

class PsiFileFactory(private val project: Project) {
  fun createFileFromText(name: String, fileType: FileType, text: CharSequence, modificationStamp: Long, eventSystemEnabled: Boolean): PsiFile {
    val file = LightVirtualFile(name, fileType, text)
    return if (fileType is JsonFileType) JsonFile(project, file, Document(text)) else PsiFile(project, file, Document(text))
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiFileFactory = project.getService(PsiFileFactory::class.java)
  }
}
