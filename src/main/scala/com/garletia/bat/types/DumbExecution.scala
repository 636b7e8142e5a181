/*
 * Holds an execution's identifier, its sequence number and a worker token.
 */
package com.garletia.bat.types

case class DumbExecution(executionId: String, executionNumber: Int, workerToken: String)
