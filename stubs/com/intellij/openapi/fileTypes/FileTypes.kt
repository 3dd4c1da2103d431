// Stand-in for the IDE platform: the registry of file types, filled by the plug-ins' file type factories.
package com.intellij.openapi.fileTypes

import standin.StandInApp

fun interface FileNameMatcher {
  fun acceptsCharSequence(fileName: CharSequence): Boolean
}

interface FileTypeConsumer {
  /** Registers [fileType] for the extensions in [extensions], separated by ';'. */
  fun consume(fileType: FileType, extensions: String)

  fun consume(fileType: FileType, vararg matchers: FileNameMatcher)

  fun getStandardFileTypeByName(name: String): FileType?
}

abstract class FileTypeFactory {
  abstract fun createFileTypes(consumer: FileTypeConsumer)
}

class FileTypeManager internal constructor() : FileTypeConsumer {
  private val registered = ArrayList<Pair<FileNameMatcher, FileType>>()

  override fun consume(fileType: FileType, extensions: String) =
    extensions.split(';').filter { it.isNotBlank() }.forEach { consume(fileType, parseFromString("*.$it")) }

  override fun consume(fileType: FileType, vararg matchers: FileNameMatcher) {
    matchers.forEach { registered += it to fileType }
  }

  override fun getStandardFileTypeByName(name: String): FileType? = registered.firstOrNull { it.second.name == name }?.second

  fun getFileTypeByFileName(fileName: String): FileType =
    registered.firstOrNull { it.first.acceptsCharSequence(fileName.substringAfterLast('/')) }?.second ?: UnknownFileType.INSTANCE

  companion object {
    @JvmStatic
    fun getInstance(): FileTypeManager = StandInApp.fileTypeManager

    /** A matcher for a wildcard pattern, where '*' stands for any run of characters and '?' for one. */
    @JvmStatic
    fun parseFromString(pattern: String): FileNameMatcher {
      val regex = pattern.split('*').joinToString(".*") { part -> part.split('?').joinToString(".") { Regex.escape(it) } }
        .toRegex(RegexOption.IGNORE_CASE)
      return FileNameMatcher { regex.matches(it) }
    }
  }
}
