/*
 * Immutable value naming an asset by group, asset id and version, compared field by field.
 */
package com.garletia.bat.types

case class AssetDescriptor(groupId: String, assetId: String, version: String)
