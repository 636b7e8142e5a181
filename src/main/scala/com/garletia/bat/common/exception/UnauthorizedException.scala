/*
 * Exception type raised when a request fails authentication checks.
 */
package com.garletia.bat.common.exception

class UnauthorizedException(message: String) extends Exception(message)
