package com.garletia.bat.runner.model

/**
  * Case class for performance slice execution.
  * @param sliceIndex      slice index, within the fanout
  * @param fanout          total slice count
  * @param concurrency     concurrency for the slice
  * @param durationSec     slice duration, in seconds
  * @param poolAlias       credential pool alias
  */
case class PerfSlice(sliceIndex: Int, fanout: Int, concurrency: Int, durationSec: Int, poolAlias: String) {
  require(sliceIndex >= 0, s"sliceIndex must be non-negative, got $sliceIndex")
  require(fanout >= 1, s"fanout must be at least 1, got $fanout")
  require(concurrency >= 1, s"concurrency must be at least 1, got $concurrency")
  // With the checks above, sliceIndex runs from 0 to fanout - 1; fanout 4 allows 0 to 3. A failed
  // require throws IllegalArgumentException at construction.
  require(sliceIndex < fanout, s"sliceIndex ($sliceIndex) must be within fanout ($fanout)")
  require(poolAlias.nonEmpty, "poolAlias must name the credential-pool secret")
}
