/*
 * Plain value naming a project artifact by organization, test and artifact id.
 */
package com.garletia.bat.runner.model

case class BatProjectArtifactId(organizationId: String, testId: String, artifactId: String)
