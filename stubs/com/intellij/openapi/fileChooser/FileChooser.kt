// Stand-in for the IDE platform: choosing files with a Swing file chooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter

class FileChooserDescriptor internal constructor() {
  var title: String = ""
  var description: String = ""
  internal var filter: (VirtualFile) -> Boolean = { true }

  fun withFileFilter(filter: (VirtualFile) -> Boolean): FileChooserDescriptor = apply { this.filter = filter }
}

object FileChooserDescriptorFactory {
  @JvmStatic
  fun createMultipleFilesNoJarsDescriptor(): FileChooserDescriptor = FileChooserDescriptor()
}

object FileChooser {
  /**
   * Asks the user for files and gives the chosen ones, or null when the choice is cancelled. A host without a
   * window has no one to ask and puts its own answer here.
   */
  var dialog: (FileChooserDescriptor, Project?, VirtualFile?) -> List<Path>? = ::showSwingChooser

  @JvmStatic
  fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?, callback: (List<VirtualFile>) -> Unit) {
    val chosen = dialog(descriptor, project, toSelect) ?: return
    callback(chosen.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) })
  }

  private fun showSwingChooser(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): List<Path>? {
    val chooser = JFileChooser((toSelect?.path ?: project?.basePath)?.let(::File)).apply {
      dialogTitle = descriptor.title
      isMultiSelectionEnabled = true
      fileFilter = object : FileFilter() {
        override fun accept(f: File) = f.isDirectory || LocalFileSystem.getInstance().findFileByNioFile(f.toPath())?.let(descriptor.filter) == true

        override fun getDescription() = descriptor.description
      }
    }
    if (chooser.showOpenDialog(project?.host?.frame) != JFileChooser.APPROVE_OPTION) return null
    return chooser.selectedFiles.map(File::toPath)
  }
}
