// Stand-in for the unserved RAML parser library's API model, filled by amf.Raml10Parser: only the
// classes and members TestSuite reads. Lists are java.util.List, as TestSuite reads them.
package amf.model.domain

import java.util.{List => JList}

// basePath is the path part of baseUri ("" when there is none).
case class WebApi(name: String, basePath: String, endPoints: JList[EndPoint])

// path is the full path, nested resources flattened ("/users/{id}/items").
case class EndPoint(path: String, operations: JList[Operation])

// method is lower case; description is "" when absent; request is null when the method declares
// no query parameters, headers or body.
case class Operation(method: String, description: String, request: Request, responses: JList[Response])

case class Request(queryParameters: JList[Parameter], headers: JList[Parameter], payloads: JList[Payload])

case class Parameter(name: String)

// schema is null when the media type declares nothing.
case class Payload(mediaType: String, schema: AnyShape)

case class AnyShape(examples: JList[Example])

// An example given by reference (!include) is a link: its own value is "" and linkTarget holds
// the example read from the referenced file.
case class Example(value: String, linkTarget: Option[Example])

case class Response(statusCode: String)
