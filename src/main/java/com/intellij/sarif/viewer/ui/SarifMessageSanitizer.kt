package com.intellij.sarif.viewer.ui

import com.intellij.openapi.util.text.StringUtil
import com.intellij.sarif.viewer.SarifViewerBundle
import kotlin.math.min

object SarifMessageSanitizer {
    const val MAX_MESSAGE_LENGTH = 10_000

    fun sanitize(message: String?, escapeHtml: Boolean = false): String {
        if (message.isNullOrBlank()) return SarifViewerBundle.message("sarif.message.empty")

        // Bound memory usage for large inputs by only keeping the first MAX_MESSAGE_LENGTH characters.
        val sb = StringBuilder(min(message.length, MAX_MESSAGE_LENGTH))
        var nonControlLength = 0
        var truncated = false
        for (ch in message) {
            val out = if (Character.isISOControl(ch)) {
                when (ch) {
                    '\t', '\n', '\r' -> ' ' // Turn those to spaces.
                    else -> null // Swallow other control characters.
                }
            } else {
                ch
            }

            if (out == null) continue

            // Only kept characters count toward the limit. Truncation is flagged only when another
            // kept character arrives after the limit is reached.
            if (nonControlLength >= MAX_MESSAGE_LENGTH) {
                truncated = true
                break
            }

            sb.append(out)
            nonControlLength++
        }

        var sanitized = sb.toString().trim()
        // Text made only of control characters or whitespace also gets the placeholder.
        if (sanitized.isEmpty()) return SarifViewerBundle.message("sarif.message.empty")

        // Escaping can push the text past MAX_MESSAGE_LENGTH even when nothing was cut, hence the
        // length check below.
        if (escapeHtml) sanitized = StringUtil.escapeXmlEntities(sanitized)

        if (!truncated && sanitized.length <= MAX_MESSAGE_LENGTH) return sanitized

        val suffix = "..."
        val maxPrefix = (MAX_MESSAGE_LENGTH - suffix.length).coerceAtLeast(0)
        // The result stays within MAX_MESSAGE_LENGTH: at most 9,997 characters plus the suffix.
        if (sanitized.length > maxPrefix) sanitized = sanitized.substring(0, maxPrefix)
        // With escaping on, an entity cut in half is dropped whole.
        if (escapeHtml && sanitized.lastIndexOf('&') > sanitized.lastIndexOf(';')) sanitized = sanitized.substringBeforeLast('&')

        return sanitized + suffix
    }
}
