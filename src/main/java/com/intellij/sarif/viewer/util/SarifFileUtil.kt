/*
 * Recognizes SARIF report files by name alone, with case-insensitive matching shared by the path
 * and virtual file checks.
 */
package com.intellij.sarif.viewer.util

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

object SarifFileUtil {
    // Accepts "*.sarif" as well as names like "*.sarif.json"
    fun isSarifFileName(name: String): Boolean {
        val lower = name.lowercase()
        // && binds tighter than ||, so "a.SARIF.json" and "x.sarif.bak.json" match, while "a.json"
        // does not.
        return lower.endsWith(".sarif") || lower.contains(".sarif") && lower.endsWith(".json")
    }

    fun isSarifPath(path: Path): Boolean {
        return isSarifFileName(path.fileName.toString())
    }

    fun isSarifVirtualFile(file: VirtualFile): Boolean {
        return isSarifFileName(file.name)
    }
}
