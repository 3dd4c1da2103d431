package com.intellij.sarif.viewer.parser

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.json.JsonFileType
import com.intellij.json.psi.JsonFile
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileFactory
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xml.util.XmlStringUtil
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.impl.JsonComplianceCheckerOptions
import com.jetbrains.jsonSchema.impl.JsonSchemaComplianceChecker
import com.jetbrains.jsonSchema.impl.JsonSchemaObject
import com.jetbrains.jsonSchema.impl.JsonSchemaReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Validates a SARIF file against the bundled SARIF 2.1.0 JSON Schema.
 *
 * The validator uses the schema bundled as a resource and IntelliJ's own
 * `JsonSchemaComplianceChecker` (the same engine that powers the JSON editor's
 * schema-driven inspections).
 *
 * The caller chooses the `Project`. Passing `null` falls back to the default
 * project so SARIF files can be validated before any project is open. PSI
 * accesses run inside a read action taken by this function.
 *
 * This is intentionally **best-effort**: if the checker itself fails, the file
 * is reported as valid.
 */
object SarifSchemaValidator {
  private const val SCHEMA_RESOURCE = "/schema/sarif-2.1.0-rtm.5.json"
  /**
   * Caps only the messages kept in Invalid.errors; totalCount still counts them all.
   */
  private const val MAX_ERRORS = 5

  /**
   * Outcome of validating a SARIF file against the schema.
   */
  sealed interface Result {
    /** Schema-conformant, or validation could not complete. */
    object Valid : Result

    /**
     * Schema validation reported [totalCount] distinct errors; the first few messages are in [errors].
     */
    data class Invalid(val errors: List<String>, val totalCount: Int) : Result

    /**
     * The validator could not run (missing schema, unreadable or unparseable file, etc.).
     */
    data class Error(val message: String) : Result
  }

  /**
   * Validate [path] against the bundled SARIF 2.1.0 schema.
   *
   * File I/O runs on the IO dispatcher; PSI parsing and schema validation run
   * inside a read action.
   *
   * @param project the project to attribute the validation run to. Pass `null`
   * to fall back to `ProjectManager.defaultProject` — useful when a
   * SARIF file must be validated before any project is opened.
   */
  suspend fun validate(path: Path, project: Project?): Result {
    val targetProject: Project = project ?: ProjectManager.getInstance().defaultProject

    // File I/O runs off the calling thread.
    val jsonText = try {
      withContext(Dispatchers.IO) { Files.readString(path, StandardCharsets.UTF_8) }
    }
    catch (e: IOException) {
      // Some IOExceptions carry no message, so a fixed text is used instead.
      return Result.Error(e.localizedMessage ?: "I/O error while reading SARIF file")
    }

    return readAction {
      // The schema is read from the resource and parsed again on every call.
      val schema = buildSchema(targetProject) ?: return@readAction Result.Error("SARIF schema is not available")

      // Isolated PSI tree — does not touch the user's editor state.
      val psiFile = PsiFileFactory.getInstance(targetProject).createFileFromText(
        path.fileName.toString(),
        JsonFileType.INSTANCE,
        jsonText,
        0L,
        true)

      val jsonFile = psiFile as? JsonFile ?: return@readAction Result.Error("SARIF file is not valid JSON")
      val rootElement = jsonFile.topLevelValue ?: return@readAction Result.Error("SARIF file is empty")
      val walker = JsonLikePsiWalker.getWalker(rootElement, schema)
                   ?: return@readAction Result.Error("SARIF schema is not applicable")

      val problemsHolder = ProblemsHolder(InspectionManager.getInstance(targetProject), psiFile, /* onTheFly = */ false)
      // The inspection range spans the whole parsed text, so problems anywhere in the file are
      // collected.
      val wholeFile = TextRange(0, jsonFile.textLength)
      val options = JsonComplianceCheckerOptions(false)

      try {
        val session = LocalInspectionToolSession(psiFile, wholeFile, wholeFile, null)

        JsonSchemaComplianceChecker(schema, problemsHolder, walker, session, options).annotate(rootElement)
      }
      catch (e: ProcessCanceledException) {
        // Rethrown so cancellation reaches the caller instead of falling into the catch-all below
        // and being reported as Valid.
        throw e
      }
      catch (e: CancellationException) {
        // Coroutine cancellation is rethrown for the same reason, since the catch-all would
        // otherwise swallow it.
        throw e
      }
      catch (e: Throwable) {
        Logger.getInstance(SarifSchemaValidator::class.java).warn("SARIF schema validation skipped: ${e.message}", e)
        // Best-effort: a checker failure is logged and the file counts as valid, not as an Error.
        return@readAction Result.Valid
      }

      if (!problemsHolder.hasResults()) return@readAction Result.Valid

      // Repeated messages collapse into one, so totalCount counts distinct messages, not problem
      // descriptors.
      val allErrors = problemsHolder.results.map { desc -> XmlStringUtil.stripHtml(desc.descriptionTemplate) }.distinct()
      // For example, 12 distinct messages give errors with the first 5 and totalCount 12.
      Result.Invalid(allErrors.take(MAX_ERRORS), allErrors.size)
    }
  }

  private fun buildSchema(project: Project): JsonSchemaObject? {
    // A missing resource yields null rather than throwing.
    val resourceStream = SarifSchemaValidator::class.java.getResourceAsStream(SCHEMA_RESOURCE) ?: return null
    val schemaText = resourceStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }

    val schemaFile: VirtualFile = LightVirtualFile("sarif-2.1.0-rtm.5.json", JsonFileType.INSTANCE, schemaText)
    return try {
      JsonSchemaReader.readFromFile(project, schemaFile)
    }
    catch (_: Exception) {
      // Any schema parse failure becomes null, which validate reports as "SARIF schema is not
      // available".
      null
    }
  }
}
