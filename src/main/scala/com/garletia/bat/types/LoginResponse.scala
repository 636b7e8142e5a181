/*
 * Immutable data holders for a login reply: a token, the organizations as id-name pairs, and an
 * optional selected organization.
 */
package com.garletia.bat.types

import scala.collection.JavaConversions._

case class LoginResponse(
  token: String,
  organizations: Seq[LoginResponseOrganizations],
  organizationId: Option[String],
  organizationName: Option[String]
)

case class LoginResponseOrganizations(
                                       id: String,
                                       name: String
                                     )
