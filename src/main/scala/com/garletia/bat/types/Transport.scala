/*
 * Enumerates four supported transports and parses their exact upper-case names, rejecting anything
 * else.
 */
package com.garletia.bat.types

object Transport extends Enumeration {

  type Transport = Value

  def apply(stringTransport: String): Transport = {
    stringTransport match {
      case "AMQP" => AMQP
      case "LAMBDA" => LAMBDA
      case "DUMB" => DUMB
      case "MULE" => MULE
      // Matching is case-sensitive, so "amqp" or null throws here.
      case _ => throw new IllegalArgumentException(s"Unsupported transport type: $stringTransport")
    }
  }

  val AMQP, LAMBDA, DUMB, MULE = Value
}
