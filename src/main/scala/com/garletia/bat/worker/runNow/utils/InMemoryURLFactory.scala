/*
 * Turns named byte entries into memory: URLs, prefixing each path with "/". Each entry's bytes are
 * stored in the shared map under its URL so the handler can serve them. A repeated path gives
 * equal URLs, and the last entry's bytes win.
 */
package com.garletia.bat.worker.runNow.utils

import java.net.{MalformedURLException, URL, URLStreamHandler}

class InMemoryURLFactory(val entries: Seq[(String, Array[Byte])]) {
  val contents: scala.collection.mutable.Map[URL, Array[Byte]] = scala.collection.mutable.Map()
  val handler: URLStreamHandler = new InMemoryStreamHandler(contents)

  def buildURLs(): Array[URL] = {
    entries.map {
      case (path, data) =>
        try {
          val url: URL = new URL("memory", "", -1, "/" + path, handler)
          contents.put(url, data)
          url
        } catch {
          case e: MalformedURLException =>
            throw new RuntimeException(e)
        }
    }.toArray
  }
}
