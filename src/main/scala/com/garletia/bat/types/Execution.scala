/*
 * Immutable record of one execution: asset, version, two java.util.Date times, status and result.
 */
package com.garletia.bat.types

import java.util.Date

case class Execution(assetId: String, version: String, endDate: Date, updateTime: Date, status: String, result: String)
