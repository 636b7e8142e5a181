/*
 * Stores key-value settings in a properties file under the user's home .bat directory, and uses a
 * separate file when the CI_TESTING system property is true. Loading the object creates the
 * directory, and an empty file if none exists. The properties are read once, lazily, and each
 * write, delete or clean rewrites the whole file.
 */
package com.garletia.bat

import java.io.{File, FileInputStream, FileOutputStream}
import java.util.Properties

import scala.util.Try

object Settings {

  val SETTINGS_PATH: String = {
    if (java.lang.Boolean.getBoolean("CI_TESTING"))
      s"${System.getProperty("user.home")}${File.separator}.bat${File.separator}settings_ci.properties"
    else s"${System.getProperty("user.home")}${File.separator}.bat${File.separator}settings.properties"
  }

  private val file = new File(SETTINGS_PATH)
  Option(file.getParentFile).foreach(_.mkdirs())
  if (!file.exists()) file.createNewFile()

  private lazy val props: Properties = {
    val p = new Properties()
    val in = new FileInputStream(file)
    try p.load(in) finally in.close()
    p
  }

  def save(): Unit = {
    val out = new FileOutputStream(file)
    try props.store(out, "BAT Settings") finally out.close()
  }

  def delete(key: String): Unit = {
    // Try absorbs the exception a null key would raise, so the file is still saved.
    Try(props.remove(key))
    save()
  }

  def read(key: String): Option[String] = {
    Option(props.getProperty(key))
  }

  def read(key: String, default: String): String = {
    props.getProperty(key, default)
  }

  def write(key: String, value: String): Unit = {
    props.setProperty(key, value)
    save()
  }

  def clean(): Unit = {
    props.clear()
    save()
  }

}
