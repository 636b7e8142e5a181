/*
 * Copies the info, debug and colors flags from CLI arguments onto this logger.
 */
package com.garletia.bat

import com.garletia.bat.runner.BATLoggingService

object CLILogger extends BATLoggingService {
  def configure(cfg: CLIArguments): Unit = {
    this.info = cfg.info
    this.debug = cfg.debug
    this.colors = cfg.colors
  }
}
