/*
 * Serves memory: URLs from a shared map keyed by URL, which the URL factory fills. Each connection
 * looks up its bytes lazily, on the first call that needs them.
 */
package com.garletia.bat.worker.runNow.utils

import java.io.{ByteArrayInputStream, IOException, InputStream}
import java.net.{URL, URLConnection, URLStreamHandler}

class InMemoryStreamHandler(val contents:scala.collection.mutable.Map[URL, Array[Byte]]) extends URLStreamHandler {
  @throws[IOException]
  override def openConnection(url: URL): URLConnection = {
    if ("memory" != url.getProtocol) throw new IOException("Cannot handle protocol: " + url.getProtocol)

    new URLConnection(url) {
      private var data: Option[Array[Byte]] = None

      @throws[IOException]
      override def connect(): Unit = {
        init()
        check()
        connected = true
      }

      // An unknown URL reports length 0 rather than failing; only connect and getInputStream
      // throw.
      override def getContentLengthLong: Long = {
        init()
        data match {
          case Some(x) => x.length
          case None => 0
        }
      }

      @throws[IOException]
      override def getInputStream: InputStream = {
        init()
        check()
        new ByteArrayInputStream(data.get)
      }

      private def init(): Unit = {
        // The lookup repeats while nothing has been found, so bytes put into the map after the
        // connection was made are still seen.
        if(data == None) {
          data = contents.get(url)
        }
      }
      private def check(): Unit = {
        if(data == None) {
          throw new IOException("In-memory data cannot be found for: " + url.getPath)
        }
      }
    }
  }
}
