/*
 * Reads a SARIF report from a file path and returns a ReportResult: either Success wrapping the
 * parsed but unvalidated log, or Fail carrying a ParserError subtype. Each error kind can rethrow
 * its underlying exception or show a warning notification whose text comes from a function the
 * caller supplies.
 */
package com.intellij.sarif.viewer.parser

import com.google.gson.JsonParseException
import com.intellij.openapi.project.Project
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.NotValidatedSarif
import com.intellij.sarif.viewer.notifications.SarifViewerNotifications
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.bufferedReader
import kotlin.io.path.isRegularFile
import org.jetbrains.annotations.NonNls

object ReportParser {
  @NonNls
  private val PARSE_ERROR_PREFIX = "Error during report parsing: "

  /**
   * A path that is not a regular file, such as a missing file or a directory, fails with
   * FileNotExists before any read.
   */
  internal fun parseReport(path: Path): ReportResult<NotValidatedSarif, ParserError> {
    if (!path.isRegularFile()) return ReportResult.Fail(FileNotExists)

    return try {
      val parser = SarifJsonParser()

      // The use block closes the reader even when parsing throws.
      val log = path.bufferedReader().use {
        parser.parse(it)
      }

      ReportResult.Success(NotValidatedSarif(log))
    }
    catch (e: JsonParseException) {
      ReportResult.Fail(JsonParseFailed(e))
    }
    catch (e: IOException) {
      ReportResult.Fail(ReadFailed(e))
    }
    catch (e: Exception) {
      ReportResult.Fail(UnexpectedError(e))
    }
  }

  sealed class ParserError : ReportResult.Error<ParserError> {
    /**
     * FileNotExists keeps this default; subclasses that wrap an exception rethrow it instead.
     */
    override fun throwException(): Nothing =
      throw IllegalStateException("$PARSE_ERROR_PREFIX$this")

    override fun spawnNotification(project: Project?, contentProvider: (ParserError) -> String) {
      SarifViewerNotifications.warn(
        project = project,
        title = SarifViewerBundle.message("notification.title.cant.parse.report"),
        content = contentProvider(this)
      )
    }
  }

  object FileNotExists : ParserError()

  class ReadFailed(private val error: IOException) : ParserError() {
    val message: String? = error.localizedMessage

    override fun throwException(): Nothing = throw error
  }

  class UnexpectedError(private val error: Exception) : ParserError() {
    val message: String? = error.localizedMessage

    override fun throwException(): Nothing = throw error
  }

  class JsonParseFailed(private val error: JsonParseException) : ParserError() {
    /**
     * Prefers the wrapped cause's message and falls back to the exception's own; either may be
     * null.
     */
    val message: String? = error.cause?.localizedMessage ?: error.localizedMessage

    override fun throwException(): Nothing = throw error
  }
}
