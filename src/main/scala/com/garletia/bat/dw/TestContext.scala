/*
 * Keeps one mutable map from names to DataWeave values that callers share.
 */
package com.garletia.bat.dw

import org.mule.weave.v2.model.values.Value

import scala.collection.mutable

class TestContext {

  /**
   * Putting a name that is already present replaces its value.
   */
  val variables = new mutable.HashMap[String, Value[_]]()
}
