/*
 * Immutable case classes describe a profile payload: a user with the organizations it belongs to,
 * plus an access token with its expiry.
 */
package com.garletia.bat.types

case class ProfileResponse(user: ProfileUser, access_token: AccessToken)

/**
 * Array fields are compared by reference, so two ProfileUser values whose arrays hold equal
 * contents are still not equal under ==.
 */
case class ProfileUser(
                        organization: LoginResponseOrganization,
                        username: String,
                        memberOfOrganizations: Array[LoginResponseOrganization],
                        contributorOfOrganizations: Array[LoginResponseOrganization])

case class LoginResponseOrganization(id: String, name: String)

case class AccessToken(access_token: String, expires_in: Long)

case class AccessTokenConnectedApp(access_token: String, expires_in: Long, token_type: String)
