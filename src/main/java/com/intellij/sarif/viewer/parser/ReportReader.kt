/*
 * Reads a SARIF report in two stages, parsing the file and then checking it against the schema. A
 * failure from either stage is folded into one ReaderError, so callers handle a single error type.
 * Each ReaderError shows the same warning title and throws through the error it wraps.
 */
package com.intellij.sarif.viewer.parser

import com.intellij.openapi.project.Project
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.ValidatedSarif
import com.intellij.sarif.viewer.notifications.SarifViewerNotifications
import java.nio.file.Path

/**
 * Reads a report: parses it with [ReportParser], then validates it with [ReportValidator].
 */
object ReportReader {
  /**
   * Validation runs only once parsing has succeeded. A validated success already has the right
   * type and is returned unchanged.
   */
  suspend fun readReport(path: Path, project: Project?): ReportResult<ValidatedSarif, ReaderError> =
    when (val parsed = ReportParser.parseReport(path)) {
      is ReportResult.Fail -> ReportResult.Fail(FailedParsing(parsed.error))
      is ReportResult.Success -> when (val validated = ReportValidator.validate(parsed.loadedSarifReport, path, project)) {
        is ReportResult.Fail -> ReportResult.Fail(FailedValidation(validated.error))
        is ReportResult.Success -> validated
      }
    }

  sealed class ReaderError : ReportResult.Error<ReaderError> {
    /**
     * The title is fixed; the caller's contentProvider picks the text for the concrete subtype.
     */
    override fun spawnNotification(project: Project?, contentProvider: (ReaderError) -> String) {
      SarifViewerNotifications.warn(
        project = project,
        title = SarifViewerBundle.message("notification.title.cant.parse.report"),
        content = contentProvider(this)
      )
    }
  }

  class FailedParsing(val parserError: ReportParser.ParserError) : ReaderError() {
    /**
     * Throwing is left to the wrapped parser error, so the exception is the one parsing itself
     * would raise.
     */
    override fun throwException(): Nothing = parserError.throwException()
  }

  class FailedValidation(val validatorError: ReportValidator.ValidatorError) : ReaderError() {
    override fun throwException(): Nothing = validatorError.throwException()
  }
}
