/*
 * Supplies a PipelineRunner with its inputs, taken from parsed command-line arguments: the
 * artifact URL from the class path root, the start file, the environment and the reporters, each
 * wrapped in a Future. When no reporters were given, a JSON report and an HTML report are written
 * to timestamped files in the temp directory. runSync blocks the caller on run().
 */
package com.garletia.bat

import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.runner.{BatReporter, BatSpec, PipelineRunner, PipelineRunnerOptions}

import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Await, Future}

class CLILocalPipeline(val cfg: CLIArguments, options: PipelineRunnerOptions) extends PipelineRunner(options) {

  override def downloadArtifact(): Future[URL] = Future(BatSpec.getUrl(cfg.classPathRoot))

  override def getStartFile: Future[Option[String]] = Future(cfg.fileToRun)

  override def getExtraReporters: Future[List[BatReporter]] = {
    var theReporters: List[BatReporter] = cfg.reporters
    if (theReporters.isEmpty) {
      val tmpDir = System.getProperty("java.io.tmpdir")
      val reportFilename = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
      // A separator is added only when the temp dir lacks a trailing one. Both files share the
      // same second-resolution stamp, so one run gives bat_report_<stamp>.json and
      // bat_report_<stamp>.html.
      val jsonTargetFile = tmpDir + (if (tmpDir.endsWith(File.separator)) "" else File.separator) + s"bat_report_$reportFilename.json"
      val htmlTargetFile = tmpDir + (if (tmpDir.endsWith(File.separator)) "" else File.separator) + s"bat_report_$reportFilename.html"
      theReporters = List(
        new BatReporter("bat/Reporters/JSON.dwl", Some(jsonTargetFile)),
        new BatReporter("bat/Reporters/HTML.dwl", Some(htmlTargetFile))
      )
    }
    Future(theReporters)
  }

  override def getEnv: Future[String] = Future(cfg.env)

  def runSync(): Option[BATTestResult] = {
    // Await.result throws a TimeoutException if run() takes longer than one hour.
    Await.result(run(), 1.hours)
  }
}
