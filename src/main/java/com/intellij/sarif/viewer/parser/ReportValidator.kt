/*
 * Checks a parsed report against the SARIF schema by validating the file at its path. On success
 * it passes the parsed content on unchanged as a ValidatedSarif. Each of the schema validator's
 * three outcomes maps either to success or to one of two ValidatorError subtypes, which share a
 * warning notification and an exception.
 */
package com.intellij.sarif.viewer.parser

import com.intellij.openapi.project.Project
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.NotValidatedSarif
import com.intellij.sarif.viewer.model.ValidatedSarif
import com.intellij.sarif.viewer.notifications.SarifViewerNotifications
import java.nio.file.Path

/**
 * Turns a [NotValidatedSarif] into a [ValidatedSarif] once the report at its path passes [SarifSchemaValidator].
 */
object ReportValidator {
  /**
   * Only the file at path is checked; report contributes nothing but its sarif.
   */
  internal suspend fun validate(report: NotValidatedSarif, path: Path, project: Project?): ReportResult<ValidatedSarif, ValidatorError> =
    when (val result = SarifSchemaValidator.validate(path, project)) {
      SarifSchemaValidator.Result.Valid -> ReportResult.Success(ValidatedSarif(report.sarif))
      is SarifSchemaValidator.Result.Invalid -> ReportResult.Fail(SchemaViolations(result.errors, result.totalCount))
      is SarifSchemaValidator.Result.Error -> ReportResult.Fail(ValidationFailed(result.message))
    }

  /**
   * For example, six violations of which five were kept give the count 6 and the five messages
   * joined with "; ".
   */
  fun getNotificationContentFromSource(validatorError: ValidatorError, pathString: String): String = when (validatorError) {
    is SchemaViolations -> SarifViewerBundle.message(
      "notification.content.schema.invalid", pathString, validatorError.totalCount, validatorError.errors.joinToString("; ")
    )
    is ValidationFailed -> SarifViewerBundle.message("notification.content.schema.failed", pathString, validatorError.message)
  }

  sealed class ValidatorError : ReportResult.Error<ValidatorError> {
    /**
     * Both subtypes throw an IllegalStateException whose message includes this error's toString.
     */
    override fun throwException(): Nothing = throw IllegalStateException("Error during report validation: $this")

    override fun spawnNotification(project: Project?, contentProvider: (ValidatorError) -> String) {
      SarifViewerNotifications.warn(
        project = project,
        title = SarifViewerBundle.message("notification.title.cant.parse.report"),
        content = contentProvider(this)
      )
    }
  }

  /** The first [errors] of the report's [totalCount] schema violations. */
  class SchemaViolations(val errors: List<String>, val totalCount: Int) : ValidatorError()

  /**
   * Used when the schema validator could not run at all; message comes from its Error result.
   */
  class ValidationFailed(val message: String) : ValidatorError()
}
