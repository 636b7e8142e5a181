/*
 * Enumeration of three distribution kinds: Cli, Cloud and Mule.
 */
package com.garletia.bat.runner.model

object DistributionType extends Enumeration {
  type DistributionType = Value
  val Cli, Cloud, Mule = Value
}
