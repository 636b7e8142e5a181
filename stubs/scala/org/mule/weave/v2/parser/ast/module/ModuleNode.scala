// Stand-in for the script engine's parsed module (the engine is the maker's and not served).
package org.mule.weave.v2.parser.ast.module

import org.mule.weave.v2.interpreted.Document
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

case class ModuleNode(name: NameIdentifier, document: Document)
