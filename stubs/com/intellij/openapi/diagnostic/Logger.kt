// Stand-in for the IDE platform: the log, handed on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun debug(message: String, t: Throwable? = null) = logger.log(Level.FINE, message, t)

  fun info(message: String) = logger.info(message)

  fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)

  companion object {
    @JvmStatic
    fun getInstance(type: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}
