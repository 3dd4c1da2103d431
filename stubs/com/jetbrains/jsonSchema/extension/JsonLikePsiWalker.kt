// Stand-in for the IDE platform: walks the JSON values that a schema checks.
package com.jetbrains.jsonSchema.extension

import com.intellij.json.psi.JsonValue
import com.intellij.psi.PsiElement
import com.jetbrains.jsonSchema.impl.JsonSchemaObject

class JsonLikePsiWalker private constructor() {
  companion object {
    private val JSON = JsonLikePsiWalker()

    /** The walker for [element], or null when it is not a JSON value. */
    @JvmStatic
    fun getWalker(element: PsiElement, schema: JsonSchemaObject?): JsonLikePsiWalker? = if (element is JsonValue) JSON else null
  }
}
