/*
 * Exposes two native DataWeave functions under the module name "bat", binding the names "HashMap"
 * and "ListBuffer" to the imported hashMap and list values.
 */
package com.garletia.bat.dw

import org.mule.weave.v2.model.values.{FunctionValue, NativeValueProvider}
import com.garletia.bat.dw.MutableFunctionValues._

class BatNativeValueProvider extends NativeValueProvider {

  override def name(): String = "bat"

  private val functions: Map[String, FunctionValue] = Map(
    ("HashMap", hashMap),
    ("ListBuffer", list)
  )

  /**
   * Lookup is by exact, case-sensitive key, so any other name yields None.
   */
  override def getNativeFunction(name: String): Option[FunctionValue] = functions.get(name)
}
