/*
 * Writes a script string into a one-entry zip temp file, and reads an in-memory zip archive back
 * into name and byte pairs in archive order.
 */
package com.garletia.bat.worker.runNow.utils

import java.io._

import akka.util.ByteString

import scala.annotation.tailrec

object ZipUtils {

  def zipScript(prefix: String, suffix: String, script: String, scriptName: String): File = {
      // The zip extension is appended to the given suffix, so a suffix of "_job" yields a name
      // ending "_job.zip"; the caller owns the returned file.
      val localFile = File.createTempFile(prefix, s"$suffix.zip")
      val zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(localFile.getAbsolutePath))
      zos.putNextEntry(new java.util.zip.ZipEntry(scriptName))
      // Only the stream's head is evaluated, so the script is written once
      Stream.continually(zos.write(script.getBytes))
      zos.closeEntry()
      zos.close()
      localFile
  }

  def getZipEntries(zip: ByteString): Seq[(String, Array[Byte])] = {
    val stream = new ByteArrayInputStream(zip.toArray)
    val zis = new java.util.zip.ZipInputStream(stream)

    @tailrec
    def readEntries(zipStream: java.util.zip.ZipInputStream, entries: Seq[(String, Array[Byte])] = Nil): Seq[(String, Array[Byte])] = zipStream.getNextEntry match {
      // getNextEntry returns null once the archive is exhausted, which ends the recursion with
      // what was gathered.
      case null => entries
      case entry =>
        // read() returns -1 at the end of the current entry, so each entry's bytes are collected
        // one by one up to that point.
        val bytes = Stream.continually(zipStream.read()).takeWhile(-1 !=).map(_.toByte).toArray
        // Appending keeps the entries in archive order.
        readEntries(zipStream, entries :+ (entry.getName, bytes))
    }
    val entries = readEntries(zis)
    stream.close()
    zis.close()
    entries
  }

}
