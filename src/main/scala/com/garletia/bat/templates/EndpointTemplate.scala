/*
 * Renders a bat test script that sends one GET to a URL and asserts its response status.
 */
package com.garletia.bat.templates

import java.net.{URL}

object EndpointTemplate {
  def scenario(url: URL, statusCode : Option[String], suiteName : Option[String] = None): String = {
    val status = statusCode.getOrElse("200")
    // With no suite name, a URL whose host is api.test gives the name Basic api.test test.
    val name = suiteName.getOrElse(s"Basic ${url.getHost()} test")
    // $$ emits a literal $, giving $.response.status in the generated script.
    s"""|import * from bat::BDD
        |import * from bat::Assertions
        |---
        |suite("$name") in [
        |  it must 'answer 200' in [
        |    GET `$url` with {} assert [
        |      $$.response.status mustEqual ${status} /*Ok*/
        |    ]
        |  ]
        |]""".stripMargin

  }
}
