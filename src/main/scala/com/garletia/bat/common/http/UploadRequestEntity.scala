/*
 * Builds a multipart form-data request entity holding one zip file part, from either a byte stream
 * of declared length or bytes already in memory. Both overloads buffer the result into a strict
 * entity before returning it.
 */
package com.garletia.bat.common.http

import akka.http.scaladsl.model.Multipart.FormData
import akka.http.scaladsl.model.{ContentType, HttpEntity, MediaTypes, RequestEntity}
import akka.stream.Materializer
import akka.stream.scaladsl.Source
import akka.util.ByteString

import scala.concurrent.Future
import scala.concurrent.duration._

object UploadRequestEntity {
  /**
   * Form field name of the single part; FILENAME is the disposition parameter key, whose value
   * gets ".zip" appended, so "report" becomes "report.zip".
   */
  val NAME = "file"
  val FILENAME = "filename"

  /**
   * contentLength should equal the bytes the source emits, since a sized entity fails its stream
   * when the counts differ.
   */
  def build(data: Source[ByteString, Any],contentLength:Long, filename:String)
           (implicit materializer:Materializer): Future[RequestEntity] = {
    val bodyPart: FormData.BodyPart = FormData.BodyPart(
      NAME,
      HttpEntity(ContentType(MediaTypes.`application/zip`), contentLength, data),
      Map(FILENAME -> s"$filename.zip"))

    // toStrict buffers the whole multipart body in memory; the future fails if the source does not
    // finish within 10 seconds.
    FormData(bodyPart).toEntity().toStrict(10.seconds)
  }

  def build(data:ByteString, filename:String)
           (implicit materializer:Materializer): Future[RequestEntity] = {
    val bodyPart: FormData.BodyPart = FormData.BodyPart(
      NAME,
      HttpEntity(ContentType(MediaTypes.`application/zip`), data),
      Map(FILENAME -> s"$filename.zip"))

    FormData(bodyPart).toEntity().toStrict(10.seconds)
  }

}
