/*
 * Holds one API test case and its optional example body, rendered as a one-line summary or through
 * the shared scenario template.
 */
package com.garletia.bat.raml

import com.garletia.bat.raml.TestSuite.scenario

case class TestScenario(description: String, method: String, url: String,
                        status: String, body: Option[TestBody], variables: List[String], headers: List[String]) {

  def minimalPrint: String = method.toUpperCase + " " + url + " " + status

  // Fills the scenario template's placeholders with this scenario's values
  def fullPrint: String = {

    val withContent = body match {
      case None => ""
      case Some(b) => {
        // Strips the first two double quotes from each comma-separated piece, so {"id": 1,"n":
        // "x"} becomes {id: 1,n: x}.
        val x = b.example.split(",").toList.map(s => s.replaceFirst("\"", "").replaceFirst("\"", "")).mkString(",")
        // Content-Type comes first; every declared header follows with a '...' value.
        val h = (List(s"'Content-Type': '${b.mediaType}'") ++ headers.map(h => s"'$h': '...'")).mkString(",\n")
        s"headers: {$h}, body: $x"
      }
    }

    scenario.replaceAllLiterally("{%SCENARIO_DESC%}", description)
            .replaceAllLiterally("{%METHOD%}", method.toUpperCase())
            .replaceAllLiterally("{%URL%}", url)
            .replaceAllLiterally("{%WITH_CONTENT%}", withContent)
            .replaceAllLiterally("{%STATUS%}", status)

  }
}

case class TestBody(mediaType: String, example: String)
