/*
 * Wraps one shared HttpLink and Jackson ObjectMapper in a single object. The request helpers turn
 * a URL string into java.net.URL, serialize the body to indented JSON and pass Scala header maps
 * on as Java maps. The parsing helpers read Response content or raw input back into typed values.
 */
package com.garletia.bat.runner.apis

import java.io.InputStream
import java.net.URL

import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper, SerializationFeature}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.garletia.bat.runner.httpCommon.{HttpLink, Response}

import scala.util.Try
import scala.collection.JavaConverters._

object Http {
  val httpLink = new HttpLink
  val mapper = new ObjectMapper
  mapper.registerModule(DefaultScalaModule)
  mapper.enable(SerializationFeature.INDENT_OUTPUT)
  // Ignoring unknown properties lets responses carry fields the target class lacks without
  // failing.
  mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

  def writeAsString(body: AnyRef): String = {
    mapper.writeValueAsString(body)
  }

  /**
   * token defaults to null and is passed straight to HttpLink; a malformed url throws
   * MalformedURLException before any request is sent.
   */
  def postJson(url: String, body: AnyRef, token: String = null, headers: Map[String, String] = Map()): Response = {
    httpLink.postJson(new URL(url), writeAsString(body), token, headers.asJava)
  }

  def putJson(url: String, body: AnyRef, token: String = null, headers: Map[String, String] = Map()): Response = {
    httpLink.putJson(new URL(url), writeAsString(body), token, headers.asJava)
  }

  def get(url: String, token: String = null): Response = {
    httpLink.get(new URL(url), token)
  }

  def delete(url: String, token: String = null): Response = {
    httpLink.delete(new URL(url), token)
  }

  /**
   * Unlike parseJson, deserialization errors propagate to the caller rather than becoming None.
   */
  def parseResponseJson[T](response: Response, clazz: Class[T]): T = {
    mapper.readerFor(clazz).readValue(response.getContent)
  }

  def parseResponseJson[T](response: Response, clazz: TypeReference[T]): T = {
    mapper.readerFor(clazz).readValue(response.getContent)
  }

  /**
   * Any parse failure, including malformed JSON, yields None.
   */
  def parseJson[T](str: String, clazz: Class[T]): Option[T] = {
    Try(mapper.readerFor(clazz).readValue[T](str)).toOption
  }

  def parseJson[T](str: Array[Byte], clazz: Class[T]): Option[T] = {
    Try(mapper.readerFor(clazz).readValue[T](str)).toOption
  }

  def parseJson[T](str: InputStream, clazz: Class[T]): Option[T] = {
    Try(mapper.readerFor(clazz).readValue[T](str)).toOption
  }

}
