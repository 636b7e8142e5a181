/*
 * Pairs two endpoint strings, one for core services, one for workers.
 */
package com.garletia.bat.runner.apis

case class Endpoints(coreServicesEndpoint: String, workerEndpoint: String)
