/*
 * Wraps a single string id in a case class with value equality.
 */
package com.garletia.bat.types

case class CreatedSchedule(scheduleId: String)
