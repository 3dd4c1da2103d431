// Stand-in for the IDE platform: files as the IDE sees them, and the local file system.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

/** A file; a local one has a path on disk, others (see LightVirtualFile) only a name and their text. */
open class VirtualFile internal constructor(val name: String, private val nioPath: Path?) {
  val path: String get() = nioPath?.toString() ?: name

  open val isValid: Boolean get() = nioPath != null && Files.exists(nioPath)

  fun toNioPath(): Path = nioPath ?: throw UnsupportedOperationException("$name is not on the local file system")

  internal open fun loadText(): String = Files.readString(toNioPath()).replace("\r\n", "\n")
}

class LocalFileSystem private constructor() {
  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  fun findFileByNioFile(file: Path): VirtualFile? =
    if (Files.exists(file)) file.toRealPath().let { VirtualFile(it.fileName?.toString() ?: it.toString(), it) } else null

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}
