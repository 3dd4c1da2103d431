// Stand-in for the IDE platform: one document per file, and navigation to a place in a file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import java.io.IOException
import java.nio.file.Files
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class FileDocumentManager private constructor() {
  private val documents = HashMap<String, Document>()
  private val unsaved = LinkedHashMap<String, Document>()

  /** The document of [file], read on first request; null when the file can't be read. */
  fun getDocument(file: VirtualFile): Document? = synchronized(documents) {
    documents[file.path] ?: try {
      Document(file.loadText()).also { document ->
        documents[file.path] = document
        document.swing.addDocumentListener(object : DocumentListener {
          override fun insertUpdate(e: DocumentEvent) = changed()
          override fun removeUpdate(e: DocumentEvent) = changed()
          override fun changedUpdate(e: DocumentEvent) = changed()
          private fun changed() = synchronized(documents) { unsaved[file.path] = document }
        })
      }
    }
    catch (_: IOException) {
      null
    }
  }

  internal fun saveAllDocuments() = synchronized(documents) {
    unsaved.forEach { (path, document) -> Files.writeString(java.nio.file.Path.of(path), document.text) }
    unsaved.clear()
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}

/** A place in a file, by 0-based line and column; navigating opens it in the host's editor there. */
class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int, val column: Int) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    project.host.editors.open(file, line, column)
  }

  override fun canNavigate(): Boolean = file.isValid
}
