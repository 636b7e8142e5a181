/*
 * Mutable case classes describe a suite: its name, its runner version and any number of triggers.
 */
package com.garletia.bat.runner.model

case class BatSuite(
                     var name: String,
                     var runnerVersion: String = "LATEST",
                     var triggers: List[BatTrigger] = Nil
                   )

/**
 * BatTrigger() alone gives configuration "default" and no cron, git or branch.
 */
case class BatTrigger(
                       var cron: Option[String] = None,
                       var configuration: String = "default",
                       var git: Option[String] = None,
                       var branch: Option[String] = None
                     )
