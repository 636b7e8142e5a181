/*
 * Reads and writes BatSpec objects as YAML through one shared Jackson mapper with Scala support.
 * Both parse overloads validate the result. They turn unknown-property and type-mismatch errors
 * into IllegalArgumentException with a bat.yaml message. format writes a spec back out
 * pretty-printed.
 */
package com.garletia.bat.runner.utils

import java.io.InputStream

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.exc.{MismatchedInputException, UnrecognizedPropertyException}
import com.fasterxml.jackson.databind.{ObjectMapper, SerializationFeature}
import com.fasterxml.jackson.dataformat.yaml.{YAMLFactory, YAMLGenerator}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.garletia.bat.runner.model.BatSpec

object YAMLSpecParser {

  val factory:YAMLFactory= new YAMLFactory()
  // Output indents list items under their key and has no leading --- marker.
  factory.enable(YAMLGenerator.Feature.INDENT_ARRAYS)
  factory.disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)

  val mapper=new ObjectMapper(factory)
  mapper.registerModule(DefaultScalaModule)
  mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
  mapper.enable(SerializationFeature.INDENT_OUTPUT)
  // The next call replaces this setting, and NON_EMPTY already leaves out nulls along with empty
  // strings and collections.
  mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
  mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)

  def parseFile(is:InputStream):BatSpec={
    withExceptionHandling(mapper.readValue(is,classOf[BatSpec]))
  }

  def parseFile(content:String):BatSpec={
    withExceptionHandling(mapper.readValue(content,classOf[BatSpec]))
  }

  def format(spec:BatSpec):String={
    mapper.writerWithDefaultPrettyPrinter().writeValueAsString(spec)
  }

  private def withExceptionHandling(fn: => BatSpec ): BatSpec = {
    try {
      val batSpec = fn
      // Validation runs inside the try, so its failures pass through the catch-all case unchanged.
      batSpec.validate()
      batSpec
    } catch {

      case e: UnrecognizedPropertyException =>
        throw new IllegalArgumentException(s"Invalid bat.yaml: Unrecognized property `${e.getPropertyName}`.")
      case e: MismatchedInputException =>
        throw new IllegalArgumentException(s"Invalid bat.yaml: some fields are incorrect.",e)
      case t =>
        throw t
    }
  }
}
