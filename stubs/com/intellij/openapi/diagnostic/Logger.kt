// Stand-in for the IDE platform: the log, handed on to java.util.logging under the caller's class name.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun debug(message: String, t: Throwable? = null) = log(Level.FINE, message, t)

  fun info(message: String) = log(Level.INFO, message, null)

  fun warn(message: String, t: Throwable? = null) = log(Level.WARNING, message, t)

  private fun log(level: Level, message: String, t: Throwable?) = logger.logp(level, logger.name, null, message, t)

  companion object {
    @JvmStatic
    fun getInstance(type: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}
