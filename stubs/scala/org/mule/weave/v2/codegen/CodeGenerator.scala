// Stand-in for the script engine's code generator (the engine is the maker's and not served): it
// gives back the text of a checked document.
package org.mule.weave.v2.codegen

import org.mule.weave.v2.parser.ast.structure.DocumentNode

object CodeGenerator {
  def generate(node: DocumentNode): String = node.text
}
