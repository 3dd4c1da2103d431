package com.intellij.sarif.viewer.model

import com.intellij.sarif.viewer.model.sarif.Result
import com.intellij.sarif.viewer.model.sarif.Run
import com.intellij.sarif.viewer.model.sarif.SarifLog

/**
 * Wrapper for SARIF whose runs and results are never null: missing lists become empty and null results are dropped.
 * Use this wrapper's properties to traverse structure.
 */
class ValidatedSarif(sarif: SarifLog) : LoadedSarif(sarif) {
  /**
   * Runs that are absent become an empty list, not null.
   */
  val runs: List<Run> = sarif.runs ?: emptyList()

  /**
   * Every run gets a key, even one that has no results.
   */
  val runsToResults: Map<Run, List<Result>> = runs.associateWith { it.results?.filterNotNull() ?: emptyList() }
}
