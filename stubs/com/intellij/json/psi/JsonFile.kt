// Stand-in for the IDE platform: a JSON file, parsed with Jackson.
package com.intellij.json.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

class JsonValue internal constructor(textRange: TextRange, val node: JsonNode) : PsiElement(textRange)

class JsonFile internal constructor(project: Project, virtualFile: VirtualFile, document: Document) : PsiFile(project, virtualFile, document) {
  /** The JSON value of the file, or null when the text holds none or is not JSON. */
  val topLevelValue: JsonValue? = try {
    val text = document.text
    JsonMapper().readTree(text)?.takeUnless { it.isMissingNode }
      ?.let { JsonValue(TextRange(text.indexOfFirst { c -> !c.isWhitespace() }, text.indexOfLast { c -> !c.isWhitespace() } + 1), it) }
  }
  catch (_: JacksonException) {
    null
  }
}
