/*
 * Pairs an ExchangeDescriptor and an organization UUID with a java.io.File.
 */
package com.garletia.bat.types

import java.io.File
import java.util.UUID

case class ZipFile(descriptor: ExchangeDescriptor, organizationId: UUID, file: File)
