// Stand-in for the script engine's number (the engine is the maker's and not served).
package org.mule.weave.v2.model.values.math

case class Number(value: BigDecimal) {
  def toInt: Int = value.toInt

  override def toString: String = value.bigDecimal.stripTrailingZeros.toPlainString
}
