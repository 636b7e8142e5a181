/*
 * Target type for parsing the token endpoint's JSON reply; authentication reads only access_token.
 */
package com.garletia.bat.worker.Authentication

case class OauthAccessToken(
                             access_token: String,
                             token_type: String
                           )
