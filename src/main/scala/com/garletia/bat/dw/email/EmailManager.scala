/*
 * Loads email providers through Java's ServiceLoader on first use and exposes the endpoint of the
 * first provider found.
 */
package com.garletia.bat.dw.email

import java.util.ServiceLoader
import scala.collection.JavaConverters._

object EmailManager {

  lazy val loader : ServiceLoader[EmailProvider] = ServiceLoader.load(classOf[EmailProvider], classOf[EmailProvider].getClassLoader)

  lazy val providers: Seq[EmailProvider] =  loader.iterator().asScala.toSeq

  lazy val endpoint: Option[String] = {
    // No providers gives None, and providers after the first are never asked.
    this.providers.headOption.flatMap(_.getEndpointMail())
  }
}
