/*
 * A report load is either Success holding a loaded report or Fail holding an error; Nothing in the
 * unused slot lets either fit any ReportResult through covariance.
 */
package com.intellij.sarif.viewer.parser

import com.intellij.openapi.project.Project
import com.intellij.sarif.viewer.model.LoadedSarif

sealed interface ReportResult<out ReportT : LoadedSarif, out ErrorT : ReportResult.Error<out ErrorT>> {
  class Success<T : LoadedSarif>(val loadedSarifReport: T) : ReportResult<T, Nothing>

  class Fail<T : Error<out T>>(val error: T) : ReportResult<Nothing, T>

  /**
   * The self-referencing bound gives the content function the concrete error type.
   */
  interface Error<T : Error<T>> {
    fun throwException(): Nothing

    fun spawnNotification(project: Project?, contentProvider: (T) -> String)
  }
}
