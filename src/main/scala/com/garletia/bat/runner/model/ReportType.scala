package com.garletia.bat.runner.model

import com.fasterxml.jackson.core.`type`.TypeReference

/**
  * Represents a higher type safety on representing a Report type.
  * For an enumeration represented as String equivalence in Json via Jackson, the class TypeReference is extended.
  */

object ReportType extends Enumeration {
  type ReportType = Value
  val NewRelic, Slack, SumoLogic, PagerDuty, Custom, Analytics, JUnit, JSON, HTML, Local, Email = Value
}

/**
 * Extends TypeReference so Jackson can be given the enumeration's own type when mapping values to
 * and from strings.
 */
class ReportType extends TypeReference[ReportType.type]
