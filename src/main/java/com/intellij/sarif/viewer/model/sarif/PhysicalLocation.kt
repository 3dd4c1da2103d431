package com.intellij.sarif.viewer.model.sarif

/**
 * An location is a file found on disk. It's represented by [ArtifactLocation], which is pointer to file, and [Region] which
 * is region inside the file.
 */
data class PhysicalLocation(val artifactLocation: ArtifactLocation?, val region: Region?)
