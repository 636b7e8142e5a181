/*
 * secretId keeps what follows the path's first slash: "a/b/c" gives "b/c".
 */
package com.garletia.bat.types

case class AccessGrant(
  path: String,
  accessGrant: String
) {
  def secretId: String = path.dropWhile(_ != '/').drop(1)
}
