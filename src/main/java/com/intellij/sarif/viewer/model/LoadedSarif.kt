/*
 * Sealed wrapper around a SarifLog, subclassable only within this package and module.
 */
package com.intellij.sarif.viewer.model

import com.intellij.sarif.viewer.model.sarif.SarifLog

sealed class LoadedSarif(val sarif: SarifLog)
