/*
 * Module-internal LoadedSarif subtype that wraps a SarifLog and adds nothing further.
 */
package com.intellij.sarif.viewer.model

import com.intellij.sarif.viewer.model.sarif.SarifLog

internal class NotValidatedSarif(sarif: SarifLog) : LoadedSarif(sarif)
