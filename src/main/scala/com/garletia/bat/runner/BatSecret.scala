package com.garletia.bat.runner

case class BatSecret(
    var name: String,
    var env: String,
    var group: String,
    var secret: String,
    var grant: String
) {
  // grant is not taken into account when comparing secrets
  override def equals(obj: Any): Boolean = obj match {
    case other: BatSecret =>
      // All four fields must match; Scala == on null fields never throws.
      other.name == name && other.env == env && other.group == group && other.secret == secret
    // Null and non-BatSecret values never equal a secret.
    case _ => false
  }
}
