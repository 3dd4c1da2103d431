package com.intellij.sarif.viewer.model.sarif

/**
 * A location is represented by a [PhysicalLocation] and an optional message.
 */
data class Location(val physicalLocation: PhysicalLocation?, val message: Message? = null)
