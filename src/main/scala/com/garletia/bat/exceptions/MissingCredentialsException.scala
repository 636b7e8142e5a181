/*
 * Case class exception whose only field is passed to Exception as its message.
 */
package com.garletia.bat.exceptions;

case class MissingCredentialsException(message: String) extends Exception(message)
