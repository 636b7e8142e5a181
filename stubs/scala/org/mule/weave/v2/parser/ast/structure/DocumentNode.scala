// Stand-in for the script engine's parsed document (the engine is the maker's and not served): the
// checked text of a document, split at its `---`.
package org.mule.weave.v2.parser.ast.structure

case class DocumentNode(text: String, header: String, body: String)
