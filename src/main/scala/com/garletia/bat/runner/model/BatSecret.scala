package com.garletia.bat.runner.model

/**
 * A secret named in bat.yaml under an alias, e.g. `secrets: {apiKey: {secretId: "..."}}`. Only
 * secretId is read from the file; value holds the secret once it is resolved.
 */
case class BatSecret(
    var name: String,
    var env: String,
    var group: String,
    var path: String,
    var secretId: String,
    var grant: String,
    var value: String
) {
  def getSecretId(): String = secretId

  def getSecret(): String = value
}
