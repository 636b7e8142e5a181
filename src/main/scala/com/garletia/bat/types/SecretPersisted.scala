/*
 * Holds one persisted secret as an immutable record of plain strings, with value equality and copy
 * coming from the case class.
 */
package com.garletia.bat.types

case class SecretPersisted(id: String,
                           environmentId: String,
                           organization: String,
                           name: String,
                           path: String,
                           secretId: String,
                           group: String,
                           grant: String)
