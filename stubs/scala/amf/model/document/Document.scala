// Stand-in for the unserved RAML parser library's parsed document: what Raml10Parser.parseFileAsync
// gives, holding the API it describes.
package amf.model.document

import amf.model.domain.WebApi

case class Document(encodes: WebApi)
