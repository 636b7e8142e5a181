/*
 * Identifies one test artifact by organization, test and artifact ids.
 */
package com.garletia.bat.runner2

case class BatProjectArtifactId(organizationId: String, testId: String, artifactId: String)
