/*
 * Parses BatSpec from YAML text or streams and writes it back as YAML through one mapper, set up
 * once when the object initializes, so its settings govern both directions.
 */
package com.garletia.bat.runner

import java.io.InputStream

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper, SerializationFeature}
import com.fasterxml.jackson.dataformat.yaml.{YAMLFactory, YAMLGenerator}
import com.fasterxml.jackson.module.scala.DefaultScalaModule

object YAMLSpecParser{
  val factory = new YAMLFactory()

  factory.enable(YAMLGenerator.Feature.INDENT_ARRAYS)
  factory.disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)

  val mapper = new ObjectMapper(factory)
  mapper.registerModule(DefaultScalaModule)
  mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
  // Keys that BatSpec lacks are skipped rather than failing the parse.
  mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
  mapper.enable(SerializationFeature.INDENT_OUTPUT)
  mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
  // This call replaces the NON_NULL setting above; NON_EMPTY still leaves out nulls, and also
  // leaves out empty strings and collections.
  mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)

  def parseFile(is: InputStream): BatSpec = mapper.readValue[BatSpec](is, classOf[BatSpec])

  def parseFile(content: String): BatSpec = mapper.readValue[BatSpec](content, classOf[BatSpec])
  def format(spec:BatSpec):String =  mapper.writerWithDefaultPrettyPrinter.writeValueAsString(spec)
}
