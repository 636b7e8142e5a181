/*
 * Immutable value naming an artifact by organization, test and artifact ids.
 */
package com.garletia.bat.runner

case class BatProjectArtifactId(organizationId: String, testId: String, artifactId: String)
