/*
 * Immutable schedule record linking a test and target to a cron expression.
 */
package com.garletia.bat.types

import scala.collection.JavaConversions._

case class Schedule(
  id: String,
  testId: String,
  targetId: String,
  value: String,
  organizationId: String,
  groupId: String,
  assetId: String,
  version: String,
  nextExecution: String,
  active: Boolean,
  cron: String
){

  /**
   * Joins groupId and assetId with a colon: "g" and "a" give "g:a".
   */
  def suite() = s"$groupId:$assetId"

}
