// Stand-in for the unserved RAML parser library's validation results: one problem found in a RAML
// file and the report Raml10Parser.reportValidation gives; only the members TestSuite reads.
package amf.core.validation

case class AMFValidationResult(message: String, location: String) {
  override def toString: String = s"$message (at $location)"
}

case class AMFValidationReport(conforms: Boolean, results: Seq[AMFValidationResult])
