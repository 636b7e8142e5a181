/*
 * Holds the identifiers, configuration and token of one run as mutable optional fields, so each
 * value can be missing or set after the object is built.
 */
package com.garletia.bat.runner

case class Execution(
                      var executionId: Option[String],
                      var executionNumber: Option[Int],
                      var organizationId: Option[String],
                      var testId: Option[String],
                      var configuration: Option[String],
                      var artifactId: Option[String],
                      var scheduleId: Option[String],
                      var targetId: Option[String],
                      var token: Option[String]
                    )
