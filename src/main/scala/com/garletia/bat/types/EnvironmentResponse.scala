/*
 * Immutable records for a response that wraps a sequence of environment entries.
 */
package com.garletia.bat.types

case class EnvironmentResponse(data: Seq[EnvironmentData])

/**
 * Backticks let the field be named type, a reserved Scala word.
 */
case class EnvironmentData(id: String, name: String, `type`: String)
