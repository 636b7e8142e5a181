/*
 * Parses and validates Quartz-style cron expressions with one shared parser, and renders a parsed
 * cron as US English text.
 */
package com.garletia.bat

import java.util.Locale

import com.cronutils.descriptor.CronDescriptor
import com.cronutils.model.{Cron, CronType}
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.parser.CronParser

object CronHelpers {

  val cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ)
  val cronParser = new CronParser(cronDefinition)

  def parse(expr: String): Cron = {
    val parsed = cronParser.parse(expr)
    parsed.validate
  }

  def parseOption(expr: String): Option[Cron] = {
    try {
      Some(parse(expr))
    } catch {
      // Any exception from parsing or validation becomes None instead of propagating.
      case _: Throwable => None
    }
  }

  def humanReadableVersion(cron: Cron): String = {
    val descriptor = CronDescriptor.instance(Locale.US)
    descriptor.describe(cron)
  }
}
