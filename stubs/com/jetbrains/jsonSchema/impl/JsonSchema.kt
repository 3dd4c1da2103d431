// Stand-in for the IDE platform: JSON Schema, compiled and checked by the networknt JSON Schema validator.
package com.jetbrains.jsonSchema.impl

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.json.psi.JsonValue
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.networknt.schema.InputFormat
import com.networknt.schema.Schema
import com.networknt.schema.SchemaRegistry
import com.networknt.schema.SpecificationVersion

class JsonSchemaObject internal constructor(internal val schema: Schema)

object JsonSchemaReader {
  /** Compiles the schema in [file]; throws when it is not a schema. */
  @JvmStatic
  fun readFromFile(project: Project, file: VirtualFile): JsonSchemaObject =
    JsonSchemaObject(SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_7).getSchema(file.loadText(), InputFormat.JSON))
}

class JsonComplianceCheckerOptions(isCaseInsensitiveEnumCheck: Boolean)

class JsonSchemaComplianceChecker(
  private val rootSchema: JsonSchemaObject,
  private val holder: ProblemsHolder,
  walker: JsonLikePsiWalker,
  session: LocalInspectionToolSession,
  options: JsonComplianceCheckerOptions,
) {
  /** Registers one problem for each violation of the schema by [element]'s JSON. */
  fun annotate(element: PsiElement) {
    val value = element as? JsonValue ?: return
    rootSchema.schema.validate(value.node).forEach { holder.registerProblem(it.toString()) }
  }
}
