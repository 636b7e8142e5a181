/*
 * Groups two endpoint strings into one immutable case-class value with field-based equality.
 */
package com.garletia.bat.APIs

case class Endpoints(
    coreServicesEndpoint: String,
    workerEndpoint: String
)
