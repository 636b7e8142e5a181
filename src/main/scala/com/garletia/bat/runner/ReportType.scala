/*
 * Lists the report kinds as an enumeration and gives Jackson a type reference to that enumeration
 * object.
 */
package com.garletia.bat.runner

import com.fasterxml.jackson.core.`type`.TypeReference

object ReportType extends Enumeration {
  type ReportType = Value
  val NewRelic, Slack, SumoLogic, PagerDuty, Custom, Analytics, JUnit, JSON, HTML, Local, Email = Value
}

class ReportType extends TypeReference[ReportType.type]
