package com.garletia.bat.runner.model

/**
  * Case class for execution.
  * @param executionId         execution id
  * @param executionNumber     execution number
  * @param organizationId      organization id
  * @param testId              test id
  * @param configuration       configuration
  * @param artifactId          artifact id
  * @param scheduleId          schedule id
  * @param targetId            target id
  * @param token               target token
  * @param performanceGroupId  performance group id; a non-empty value marks a performance run
  * @param stageIndex          stage index
  * @param validateSessionId   validate session id
  * @param perfSlice           performance slice; present iff this row represents one slice
  * @param rowIndex            row index
  */
case class Execution(
    var executionId: Option[String],
    var executionNumber: Option[Int],
    var organizationId: Option[String],
    var testId: Option[String],
    var configuration: Option[String],
    var artifactId: Option[String],
    var scheduleId: Option[String],
    var targetId: Option[String],
    var token: Option[String],
    var performanceGroupId: Option[String] = None,
    var stageIndex: Option[Int] = None,
    var validateSessionId: Option[String] = None,
    var perfSlice: Option[PerfSlice] = None,
    var rowIndex: Option[Int] = None
) {
  /**
   * An empty group id counts the same as None, so Some("") is not a performance run.
   */
  def isPerformanceRun: Boolean   = performanceGroupId.exists(_.nonEmpty)
  /**
   * Depends only on perfSlice and never checks performanceGroupId, so a row can be a slice without
   * the group id being set.
   */
  def isPerformanceSlice: Boolean = perfSlice.isDefined
}
