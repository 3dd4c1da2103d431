/*
 * Turns a validated SARIF report into a flat list of SarifEntry rows: one per location of each
 * result, or a single placeholder row for a result with no locations. map walks every run and
 * result, gathering tool name, rule id, severity and suppression state, and calls buildFlows for
 * the result's code flows. Both map and buildFlows resolve artifact URIs through resolvePath,
 * which canonicalises them with toCanonicalPath and drops any that fall outside the canonical
 * project root. Flow and step messages are sanitised here, while entry messages are kept as read.
 */
package com.intellij.sarif.viewer.parser

import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifFlow
import com.intellij.sarif.viewer.model.SarifFlowStep
import com.intellij.sarif.viewer.model.SarifSeverity
import com.intellij.sarif.viewer.model.SarifThreadFlow
import com.intellij.sarif.viewer.model.ValidatedSarif
import com.intellij.sarif.viewer.model.sarif.Result
import com.intellij.sarif.viewer.ui.SarifMessageSanitizer
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

object SarifReportMapper {
  /**
   * When [projectRoot] is provided, resolved paths that do not lie inside
   * its canonical form are dropped.
   */
  fun map(report: ValidatedSarif, reportPath: Path, projectRoot: Path? = null): List<SarifEntry> {
    val baseDir = reportPath.parent
    // The root is canonicalised once so that resolvePath compares it with paths in the same
    // canonical form; a null root turns the containment check off.
    val canonicalProjectRoot = toCanonicalPath(projectRoot)
    val reportFileName = reportPath.fileName?.toString()
    val entries = mutableListOf<SarifEntry>()

    for (run in report.runs) {
      val toolName = run.tool?.driver?.name ?: SarifViewerBundle.message("sarif.tool.unknown")
      val results = run.results?.filterNotNull() ?: emptyList()

      for (result in results) {
        val severity = SarifSeverity.fromString(result.level)
        val ruleId = result.ruleId ?: SarifViewerBundle.message("sarif.rule.unknown")
        val resultMessage = result.message?.text ?: ruleId
        // A result counts as suppressed when any suppression has a non-null kind; a missing
        // suppressions array means not suppressed.
        val isSuppressed = result.suppressions?.any { suppression -> suppression.kind != null } ?: false
        val locations = result.locations?.filterNotNull() ?: emptyList()
        // Flows are built once per result, and the same list is attached to every entry made from
        // that result.
        val flows = buildFlows(result, resultMessage, baseDir, canonicalProjectRoot)

        // A result without locations still yields one entry, with null path, line and column, so
        // it is not lost.
        if (locations.isEmpty()) {
          entries.add(
            SarifEntry(
              toolName = toolName,
              ruleId = ruleId,
              message = resultMessage,
              filePath = null,
              displayPath = SarifViewerBundle.message("sarif.location.unknown"),
              line = null,
              column = null,
              severity = severity,
              isSuppressed = isSuppressed,
              flows = flows,
              reportFileName = reportFileName,
            ),
          )
        }
        else {
          for (location in locations) {
            val physicalLocation = location.physicalLocation
            val artifactLocation = physicalLocation?.artifactLocation
            val resolvedPath = resolvePath(artifactLocation?.uri, baseDir, canonicalProjectRoot)
            // When the path cannot be resolved, for example an http URI or one outside the project
            // root, filePath is null but the raw URI is still shown; the localised placeholder is
            // used only when there is no URI at all.
            val displayUri = resolvedPath?.toString()
                             ?: artifactLocation?.uri
                             ?: SarifViewerBundle.message("sarif.location.unknown")
            val region = physicalLocation?.region
            // A location's own message takes precedence over the result message.
            val entryMessage = location.message?.text ?: resultMessage

            entries.add(
              SarifEntry(
                toolName = toolName,
                ruleId = ruleId,
                message = entryMessage,
                filePath = resolvedPath,
                displayPath = displayUri,
                line = region?.startLine,
                column = region?.startColumn,
                severity = severity,
                isSuppressed = isSuppressed,
                flows = flows,
                reportFileName = reportFileName,
              ),
            )
          }
        }
      }
    }

    return entries
  }

  private fun buildFlows(
    result: Result,
    resultMessage: String,
    baseDir: Path?,
    projectRoot: Path?,
  ): List<SarifFlow> {
    val codeFlows = result.codeFlows
    if (codeFlows.isNullOrEmpty()) {
      return emptyList()
    }

    val flows = ArrayList<SarifFlow>()
    for (codeFlow in codeFlows) {
      val threadFlows = codeFlow.threadFlows ?: emptyList()
      // Empty thread flows, and code flows left with no mapped thread flows, are skipped, so every
      // SarifFlow holds at least one thread flow with at least one step.
      if (threadFlows.isEmpty()) {
        continue
      }

      val mappedThreadFlows = ArrayList<SarifThreadFlow>()
      for (threadFlow in threadFlows) {
        val locations = threadFlow.locations ?: emptyList()
        if (locations.isEmpty()) {
          continue
        }

        val mappedSteps = locations.map { locationWrapper ->
          val physicalLocation = locationWrapper.location?.physicalLocation
          val artifactLocation = physicalLocation?.artifactLocation
          val resolvedPath = resolvePath(artifactLocation?.uri, baseDir, projectRoot)
          val displayUri = resolvedPath?.toString()
                           ?: artifactLocation?.uri
                           ?: SarifViewerBundle.message("sarif.location.unknown")
          val stepMessage = locationWrapper.location?.message?.text ?: resultMessage
          val region = physicalLocation?.region

          SarifFlowStep(
            message = SarifMessageSanitizer.sanitize(stepMessage),
            filePath = resolvedPath,
            displayPath = displayUri,
            line = region?.startLine,
            column = region?.startColumn,
            nestingLevel = locationWrapper.nestingLevel ?: 0,
          )
        }

        mappedThreadFlows.add(
          SarifThreadFlow(
            message = threadFlow.message?.text?.let(SarifMessageSanitizer::sanitize),
            steps = mappedSteps,
          ),
        )
      }

      if (mappedThreadFlows.isEmpty()) {
        continue
      }

      flows.add(
        SarifFlow(
          message = codeFlow.message?.text?.let(SarifMessageSanitizer::sanitize),
          threadFlows = mappedThreadFlows,
        ),
      )
    }

    return flows
  }

  private fun resolvePath(uri: String?, baseDir: Path?, projectRoot: Path?): Path? {
    if (uri.isNullOrBlank()) {
      return null
    }

    return try {
      val parsed = URI(uri)
      val path = when {
        // Scheme-less URIs are treated as paths. For a report at /r/out/x.sarif, "src/A.kt"
        // becomes /r/out/src/A.kt. If the report path has no parent, relative URIs resolve to
        // null.
        parsed.scheme == null -> {
          val rawPath = Paths.get(parsed.path)
          if (rawPath.isAbsolute) rawPath else baseDir?.resolve(rawPath)?.normalize()
        }
        // The scheme match ignores case; any other scheme yields null.
        parsed.scheme.equals("file", ignoreCase = true) -> {
          Paths.get(parsed)
        }
        else -> null
      } ?: return null

      val canonicalPath = toCanonicalPath(path) ?: return null
      // Reject paths that escape the project root
      if (
        projectRoot == null ||
        canonicalPath.startsWith(projectRoot)
      ) {
        canonicalPath
      }
      else {
        null
      }
    }
    catch (_: Exception) {
      null
    }
  }

  private fun toCanonicalPath(path: Path?): Path? {
    if (path == null) {
      return null
    }

    return try {
      // toRealPath follows symlinks and fails for missing files. The fallback gives a lexical
      // absolute, normalised path, so missing files still resolve. Null is returned only if that
      // fallback also throws.
      path.toRealPath()
    }
    catch (_: Exception) {
      try {
        path
          .toAbsolutePath()
          .normalize()
      }
      catch (_: Exception) {
        null
      }
    }
  }
}
