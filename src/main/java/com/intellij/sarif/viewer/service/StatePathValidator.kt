package com.intellij.sarif.viewer.service

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Validates file paths loaded from persisted state.
 *
 * Persisted state contains file paths that may:
 * - Point to files that have been deleted or moved
 * - Be corrupted or malformed
 * - Point to files that are not accessible
 *
 * This validator ensures that only valid, accessible files are loaded
 * into the SARIF viewer state.
 */
object StatePathValidator {
  private val LOG = Logger.getInstance(StatePathValidator::class.java)

  // Maximum file size to process (100MB) - prevents loading corrupted/huge files from state
  private const val MAX_FILE_SIZE_BYTES = 100 * 1024 * 1024L

  sealed class ValidationResult {
    data class Valid(val path: Path) : ValidationResult()
    data class Invalid(val reason: String) : ValidationResult()
  }

  /**
   * Validates a single path from state.
   *
   * @param pathString The path string from persisted state
   * @param project Optional project for context-aware validation
   * @return ValidationResult with validated path or error reason
   */
  fun validatePath(pathString: String, project: Project?): ValidationResult {
    // 1. Basic syntax check
    if (pathString.isBlank()) {
      return ValidationResult.Invalid("The path is empty or blank.")
    }

    // 2. Path parsing
    val path = try {
      // Paths.get throws on malformed input, caught below. normalize() collapses "." and ".."
      // segments, which the traversal check below relies on.
      Paths.get(pathString).toAbsolutePath().normalize()
    } catch (e: Exception) {
      LOG.debug("Invalid path format: $pathString", e)
      return ValidationResult.Invalid("The path format is invalid: ${e.message}")
    }

    // 3. Path traversal detection
    if (pathString.contains("..") && path.toString() != pathString) {
      LOG.warn("Potential path traversal detected: $pathString")
      return ValidationResult.Invalid("The path contains suspicious traversal patterns.")
    }

    // 4. File existence check
    if (!Files.exists(path)) {
      LOG.debug("File does not exist: $path")
      return ValidationResult.Invalid("The file does not exist.")
    }

    // Checked after existence so a missing file and a directory report different reasons.
    if (!Files.isRegularFile(path)) {
      LOG.warn("Path is not a regular file: $path")
      return ValidationResult.Invalid("The file is not a regular file.")
    }

    if (!Files.isReadable(path)) {
      LOG.warn("File is not readable: $path")
      return ValidationResult.Invalid("The file is not readable.")
    }

    // 5. File size check
    val fileSize = try {
      // Can still fail if the file disappears or becomes inaccessible after the checks above.
      Files.size(path)
    } catch (e: Exception) {
      LOG.warn("Cannot determine file size: $path", e)
      return ValidationResult.Invalid("Cannot determine file size: ${e.message}")
    }

    if (fileSize > MAX_FILE_SIZE_BYTES) {
      // Integer division truncates, so 104857601 bytes logs as "100 MB".
      LOG.warn("File exceeds size limit: $path (${fileSize / 1024 / 1024} MB)")
      return ValidationResult.Invalid("File exceeds maximum size limit (100 MB)")
    }

    // 6. Optional: Project scope check (warn only)
    if (project != null && !project.isDisposed) {
      val projectBase = project.basePath?.let { Paths.get(it) }
      // Outcome is only logged; the path stays valid either way.
      if (projectBase != null && !isAccessibleFromProject(path, projectBase)) {
        LOG.debug("File is outside project scope: $path")
      }
    }

    return ValidationResult.Valid(path)
  }

  /**
   * Validates multiple paths and filters to only valid ones.
   * Logs warnings for invalid paths.
   *
   * @param pathStrings List of path strings from persisted state
   * @param project Optional project for context-aware validation
   * @return List of validated paths (only valid ones)
   */
  fun validatePaths(pathStrings: List<String>, project: Project?): List<Path> {
    if (pathStrings.isEmpty()) return emptyList()

    val validPaths = mutableListOf<Path>()
    var invalidCount = 0

    for (pathString in pathStrings) {
      // Valid paths keep their input order, and duplicates are kept.
      when (val result = validatePath(pathString, project)) {
        is ValidationResult.Valid -> validPaths.add(result.path)
        is ValidationResult.Invalid -> {
          LOG.info("Skipping invalid path from state: $pathString (${result.reason})")
          invalidCount++
        }
      }
    }

    if (invalidCount > 0) {
      LOG.info("Filtered out $invalidCount invalid path(s) from persisted state")
    }

    return validPaths
  }

  /**
   * Checks if a file path is within the project's scope.
   * This is a soft check that logs but doesn't reject paths outside the project.
   */
  private fun isAccessibleFromProject(filePath: Path, projectBase: Path): Boolean {
    return try {
      // A missing system property makes Paths.get throw, which the catch below turns into true.
      filePath.startsWith(projectBase) ||
      filePath.startsWith(Paths.get(System.getProperty("user.home"))) ||
      filePath.startsWith(Paths.get(System.getProperty("java.io.tmpdir")))
    } catch (e: Exception) {
      LOG.debug("Cannot determine project accessibility: $filePath", e)
      // Returning true suppresses the out-of-scope debug log.
      true // On error, don't block
    }
  }
}
