/*
 * Immutable pair of a secret group's name and id, compared by value.
 */
package com.garletia.bat.types

case class SecretGroup(secretGroupName: String, secretGroupId: String)
