package com.garletia.bat.runner.model

/**
 * Phase labels are plain strings, so any value is accepted. A RunnerError built without a phase is
 * reported as MainPhase.
 */
object RunnerError {

  /** Error arose during the setup phase of a performance test */
  val SetupPhase = "SETUP"

  /** Phase for errors that arise after the initial setup */
  val MainPhase = "MAIN"
}

/**
  * Represents the model of an error for the purpose of reporting or sharing information on the outside world
  * about the status of a Run
  * @param errorType the type of the error that raised the exception
  * @param errorMessage the message of the error that raised the exception
  * @param stackTrace the trace of the error that raised the exception
  * @param phase the phase in which the error arose
  */
case class RunnerError(errorType: String,
                       errorMessage: Option[String],
                       stackTrace: String,
                       phase: String = RunnerError.MainPhase)
