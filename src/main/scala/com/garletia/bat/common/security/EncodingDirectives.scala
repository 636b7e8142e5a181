/*
 * Computes message digests by algorithm name, with string helpers that hash UTF-8 bytes and render
 * the digest as lowercase hex.
 */
package com.garletia.bat.common.security

import java.security.MessageDigest

/**
  * Encode input string to SHA 256, SHA , MD5
  */
object EncodingDirectives {
  val SHA = "SHA-1"
  val SHA256 = "SHA-256"
  val MD5 = "MD5"
  val UTF8 = "UTF-8"
  val BASE64 = "%064x"
  val HEX = "%02x"

  /**
   * Gets a fresh MessageDigest on each call, so no digest state is shared between callers.
   */
  def encode(alg: String, bytes:Array[Byte]) : Array[Byte]= {
    val md = MessageDigest.getInstance(alg)
    md.reset()
    md.update(bytes)
    md.digest()
  }

  /**
   * Masking with 0xFF turns signed bytes into 0 to 255, so byte -1 becomes 255 and prints as "ff".
   */
  def sha(toEncode:String): String = sha(toEncode.getBytes(UTF8)).map(0xFF & _).map { HEX.format(_) }.foldLeft(""){_ + _}
  def sha256(toEncode:String): String = sha256(toEncode.getBytes(UTF8)).map(0xFF & _).map { HEX.format(_) }.foldLeft(""){_ + _}
  def md5(toEncode:String): String = md5(toEncode.getBytes(UTF8)).map(0xFF & _).map { HEX.format(_) }.foldLeft(""){_ + _}

  def sha(toEncode:Array[Byte]) = encode(SHA, toEncode)
  def sha256(toEncode:Array[Byte]) = encode(SHA256, toEncode)
  def md5(toEncode:Array[Byte]) = encode(MD5, toEncode)

}
