package com.intellij.sarif.viewer.model.sarif

/**
 * Pointer to actual file on the disk that location point to.
 */
data class ArtifactLocation(val uri: String?, val uriBaseId: String? = null)
