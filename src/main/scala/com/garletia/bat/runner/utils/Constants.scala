/*
 * Holds runner settings: a cache size limit read from a system property and two allow-lists of
 * variable names.
 */
package com.garletia.bat.runner.utils

object Constants {
  /**
   * Falls back to 15 when the property is unset or not a number.
   */
  val MAX_ELEMENTS = java.lang.Long.getLong("bat.cache.maxElements", 15)
  
  val ALLOWED_VARS: Seq[String] = Seq(
    "BAT_ENV",
    "anypoint-host",
    "JOB_NAME",
    "BUILD_NUMBER",
    "GIT_COMMIT",
    "BAT_DEBUG",
    "NO_CONSOLE",
    "SERVER_MODE",
    "PROXY_MODE",
    "PROXY_URL",
    "PROXY_REFERER",
    "AT_HERE_ENABLED",
    "EMAILS",
    "DISABLED_FOR_CONFIGS"
  )
  val REPORTERS_ALLOWED_VARS: Seq[String] = List(
    "targetSecret",
    "PAGER_DUTY_ROUTING_KEY",
    "SLACK_WEBHOOK",
    "SUMO_ENDPOINT",
    "NEW_RELIC_LICENSE_KEY"
  )

}
