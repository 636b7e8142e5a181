/*
 * Exception type signalling that a field value was rejected as invalid.
 */
package com.garletia.bat.common.exception

class InvalidFieldException(message: String) extends Exception(message)
