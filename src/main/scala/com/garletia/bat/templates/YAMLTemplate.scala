/*
 * Builds the YAML test spec text: a fixed main.dwl entry plus one reporter entry for each optional
 * reporter setting present in the CLI arguments.
 */
package com.garletia.bat.templates

import com.garletia.bat.CLIArguments

object YAMLTemplate {

  def testSpec(cfg : CLIArguments): String = {
    def reportSection(option: Option[String], kind: String, key: String) = {
      option match {
        // An absent option yields an empty string, which still leaves a blank line in the
        // reporters list.
        case None => ""
        case Some(x) =>
          s"""  - file: bat/Reporters/$kind.dwl
             |    outFile: /tmp/output.${kind.toLowerCase}.json
             |    options:
             |      $key: "$x"""".stripMargin
      }
    }

    val newRelic = reportSection(cfg.newRelicLicense, "NewRelic", "NEW_RELIC_LICENSE_KEY")
    val slack = reportSection(cfg.slack,"Slack", "SLACK_WEBHOOK")
    val sumo = reportSection(cfg.sumo,"SumoLogic", "SUMO_ENDPOINT")
    val pagerDuty = reportSection(cfg.pagerDutyKey, "PagerDuty", "SERVICE_KEY")

    s"""files:
       |  - file: main.dwl
       |reporters:
       |$newRelic
       |$slack
       |$sumo
       |$pagerDuty""".stripMargin
  }
}
