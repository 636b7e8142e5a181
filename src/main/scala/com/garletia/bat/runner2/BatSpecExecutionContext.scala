/*
 * Case class over a URL array; equality compares the arrays by reference.
 */
package com.garletia.bat.runner2

import java.net.URL

case class BatSpecExecutionContext(url: Array[URL])
