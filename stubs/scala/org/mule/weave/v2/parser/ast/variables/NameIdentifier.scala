// Stand-in for the script engine's module names, e.g. `bat::core::Helpers` (the engine is the
// maker's and not served).
package org.mule.weave.v2.parser.ast.variables

case class NameIdentifier(name: String)
