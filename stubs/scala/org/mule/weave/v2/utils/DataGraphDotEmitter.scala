// Stand-in for the script engine's type-graph printer (the engine is the maker's and not served):
// the graph in Graphviz dot form.
package org.mule.weave.v2.utils

import org.mule.weave.v2.parser.phase.TypeGraph

object DataGraphDotEmitter {
  def print(graph: TypeGraph): String =
    graph.nodes.zipWithIndex.map { case ((_, node), i) => s"""  n$i [label="${node.resultType.getOrElse("?")}"]""" }
      .mkString("digraph {\n", "\n", "\n}\n")
}
