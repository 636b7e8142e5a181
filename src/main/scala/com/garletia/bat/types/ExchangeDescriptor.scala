/*
 * Describes an exchange asset by group, asset and version coordinates, with factories that fill in
 * default values and a check that those coordinates are present.
 */
package com.garletia.bat.types

import java.util.UUID

import scala.util.Random

case class ExchangeDescriptor(name: String, groupId: String, assetId: String, version: String,
                              classifier: String, main: Option[String], apiVersion: Option[String],
                              tags: Option[List[String]], dependencies: Option[List[Dependency]]) {

  /**
   * Yields None when groupId is not a valid UUID string, rather than throwing.
   */
  def groupUUID: Option[UUID] = {
    try {
      Option(UUID.fromString(groupId))
    } catch {
      case _ : IllegalArgumentException => None
    }
  }

  /**
   * Throws IllegalArgumentException for the first null or empty field, checked in the order group,
   * asset, version.
   */
  def ensureValidGAV(): Unit ={
    require(groupId != null && groupId.length > 0, "exchange.json::groupId is invalid")
    require(assetId != null && assetId.length > 0, "exchange.json::assetId is invalid")
    require(version != null && version.length > 0, "exchange.json::version is invalid")
    ()
  }

}

object ExchangeDescriptor {
  def apply(name: String, groupId: String): ExchangeDescriptor = {
    // The asset id is the name with whitespace removed, so "My Api" becomes "MyApi".
    ExchangeDescriptor(name, groupId, name.filterNot(_.isWhitespace), "0.0.1",
      "Custom", Option("bat.yaml"), None, None, None)
  }

  def forEndpoint(name: String, host: String, groupId: String): ExchangeDescriptor = {
    // Appends eight random alphanumeric characters to the host, giving for example
    // "host-a1B2c3D4", so repeated calls yield different asset ids.
    ExchangeDescriptor(name, groupId, s"$host-${Random.alphanumeric.take(8).mkString}", "0.0.1", "Custom", None, None, None, None)
  }

}

case class Dependency(groupId: String, assetId: String, version: String)
