/*
 * Models the x-anypoint-session-extend header, which holds any string as its value and is written
 * only into requests, never into responses.
 */
package com.garletia.bat.common.security

import akka.http.scaladsl.model.headers._

import scala.util.Try

final class AnypointSessionExtend(bool: String) extends ModeledCustomHeader[AnypointSessionExtend] {
  def value(): String = bool

  override def renderInResponses = false

  /**
   * Kept true because requestAuthentication attaches this header to its outbound call.
   */
  override def renderInRequests = true

  override def companion: AnypointSessionExtend.type = AnypointSessionExtend
}

/**
 * The constructor never validates, so parse succeeds for any string.
 */
object AnypointSessionExtend extends ModeledCustomHeaderCompanion[AnypointSessionExtend] {
  val name = "x-anypoint-session-extend"

  def parse(bool: String) = Try(new AnypointSessionExtend(bool))
}
