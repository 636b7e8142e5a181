// Stand-in for the entry points of the unserved RAML parser library (`amf.AMF`, `amf.ProfileNames`),
// with only what com.garletia.bat.raml.TestSuite calls.
package amf

object AMF {
  // The reader in Raml10Parser needs no set-up; kept because TestSuite calls it once.
  def init(): Unit = ()
}

object ProfileNames {
  // The only profile Raml10Parser.reportValidation checks against.
  val RAML: String = "RAML"
}
