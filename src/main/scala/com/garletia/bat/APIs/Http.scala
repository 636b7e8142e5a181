/*
 * Sends Scala objects as JSON through one shared HttpLink and reads JSON back into typed values
 * with one shared Jackson ObjectMapper. Request methods turn the URL string into a java.net.URL
 * and pass the optional token on unchanged.
 */
package com.garletia.bat.APIs

import java.io.InputStream
import java.net.URL

import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.garletia.bat.lambda.{HttpLink, Response}

import scala.util.Try

object Http {

  val httpLink = new HttpLink()
  val mapper = new ObjectMapper()
  mapper.registerModule(DefaultScalaModule)
  // Fields the target type lacks are skipped instead of failing.
  mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

  /**
   * A malformed URL string throws MalformedURLException before any request is sent.
   */
  def postJson(url: String, body: AnyRef, token: String = null): Response =
    httpLink.postJson(new URL(url), mapper.writeValueAsString(body), token)

  def putJson(url: String, body: AnyRef, token: String = null): Response =
    httpLink.putJson(new URL(url), mapper.writeValueAsString(body), token)

  def get(url: String, token: String = null): Response =
    httpLink.get(new URL(url), token)

  def delete(url: String, token: String = null): Response =
    httpLink.delete(new URL(url), token)

  /**
   * Decoding failures throw here, unlike parseJson; the TypeReference overload keeps generic
   * arguments such as List[Foo] that a Class loses.
   */
  def parseResponseJson[T](response: Response, clazz: Class[T]): T = mapper.readerFor(clazz).readValue(response.getContent)
  def parseResponseJson[T](response: Response, clazz: TypeReference[T]): T = mapper.readerFor(clazz).readValue(response.getContent)

  // Yields None when the input cannot be parsed
  def parseJson[T](str: String, clazz: Class[T]): Option[T] = Try{mapper.readerFor(clazz).readValue[T](str)}.toOption
  def parseJson[T](str: Array[Byte], clazz: Class[T]): Option[T] = Try{mapper.readerFor(clazz).readValue[T](str)}.toOption
  def parseJson[T](str: InputStream, clazz: Class[T]): Option[T] = Try{mapper.readerFor(clazz).readValue[T](str)}.toOption
}
