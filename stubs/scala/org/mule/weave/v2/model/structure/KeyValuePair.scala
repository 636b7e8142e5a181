// Stand-in for the script engine's object entry (the engine is the maker's and not served).
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.values.{KeyValue, Value}

case class KeyValuePair(_1: KeyValue, _2: Value[_])
