/*
 * Immutable record linking one execution ID to organization and artifact IDs.
 */
package com.garletia.bat.model

/**
 * Case-class equality compares all three strings.
 */
case class Execution(executionId:String, organizationId:String, artifactId:String)
