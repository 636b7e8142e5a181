/*
 * Builds a YAML test spec that runs main.dwl with a NewRelic reporter carrying the given license
 * key.
 */
package com.garletia.bat.templates

object YamlTemplate {

  def testSpec(newRelicLicense: String) = {
    // stripMargin drops each line's leading spaces and pipe, leaving the YAML indentation.
    s"""files:
       |  - file: main.dwl
       |reporters:
       |  - file: bat/Reporters/NewRelic.dwl
       |    outFile: /tmp/output.newrelic.json
       |    options:
       |     NEW_RELIC_LICENSE_KEY: "$newRelicLicense"""".stripMargin
  }

}
