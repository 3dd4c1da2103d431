package com.intellij.sarif.viewer.parser

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.intellij.sarif.viewer.model.sarif.SarifLog
import java.io.Reader

/**
 * Reads a SARIF log with Gson. Malformed JSON, and JSON that holds no value, throw [JsonParseException].
 */
class SarifJsonParser {
  private val gson = Gson()

  fun parse(reader: Reader): SarifLog =
    gson.fromJson(reader, SarifLog::class.java) ?: throw JsonParseException("The SARIF report is empty")
}
