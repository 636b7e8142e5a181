/*
 * A shared singleton holding a mutable map of BatSecret values keyed by string.
 */
package com.garletia.bat.worker.service

import com.garletia.bat.runner.model.BatSecret

object CSMSecretsHolder {
  /**
   * Starts empty, and any caller can replace the whole map by reassignment.
   */
  var secrets: Map[String, BatSecret] = Map()
}
