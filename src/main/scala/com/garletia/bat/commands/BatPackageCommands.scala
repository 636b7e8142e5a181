/*
 * Packages a test folder into a zip archive for upload, and drives the schedule, target and
 * scaffolding commands through CLIXAPI. getExchangeDescriptor reads exchange.json from
 * cfg.classPathRoot, or builds one from the bat.yaml suite name and the profile's organization and
 * writes it into that folder. compress then validates the descriptor and zips the folder,
 * compressAndUpload uploads the archive, and publishAndSchedule adds a cron schedule on top.
 * generateFilesFromEndpoint mutates cfg.files, so any later reader of cfg sees the list without
 * its first element.
 */
package com.garletia.bat.commands

import java.io._
import java.net.{MalformedURLException, URL}
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.cronutils.model.Cron
import com.garletia.bat.runner.apis.Http
import com.garletia.bat.CronHelpers.humanReadableVersion
import com.garletia.bat.raml.TestSuite
import com.garletia.bat.runner.YAMLSpecParser
import com.garletia.bat.templates.{EndpointTemplate, YAMLTemplate}
import com.garletia.bat.types.{ExchangeDescriptor, ZipFile}
import com.garletia.bat.{CLIArguments, CLILogger, CLIXAPI, CronHelpers}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.StdIn
import scala.util.{Failure, Success}

/**
  * Commands for dealing with exchange packaging publication and scheduling of bats
  */
trait BatPackageCommands {

  /**
   * Lazy, endless stream of single-byte reads; callers must cut it at the -1 end-of-stream marker,
   * as compressDir does with takeWhile.
   */
  private def readBytes(in: InputStream) = Stream.continually(in.read)

  /**
   * The descriptor is resolved first because it may write exchange.json into the same folder,
   * which then ends up inside the archive.
   */
  def compress(cfg: CLIArguments) : ZipFile = {
    val descriptor = BatPackageCommands.getExchangeDescriptor(cfg)
    val folderToZip = new File(cfg.classPathRoot)

    // These checks throw IllegalArgumentException before any temp file or archive is created.
    require(descriptor.assetId != null && descriptor.assetId.nonEmpty, "assetId is empty")
    require(descriptor.groupId != null && descriptor.groupId.nonEmpty, "groupId is empty")
    require(descriptor.version != null && descriptor.version.nonEmpty, "version is empty")
    require(descriptor.name != null && descriptor.name.nonEmpty, "name is empty")
    require(descriptor.classifier != null && descriptor.classifier.nonEmpty, "classifier is empty")

    // Absolute paths of all regular files below dir, recursively
    def files(dir: File): List[String] = {
      // listFiles returns null for a non-directory or on an I/O error, which is treated as empty;
      // empty subdirectories therefore produce no zip entry.
      val list = dir.listFiles();
      val these = if (list != null) list.toList else List.empty
      these.flatMap { f =>
        if (f.isFile) List(f.getAbsolutePath) else files(f)
      }
    }

    def compressDir(directory: File, zipFile: File): Unit = {

      var fos: Option[FileOutputStream] = None
      var zos: Option[ZipOutputStream] = None

      try {

        fos = Option(new FileOutputStream(zipFile))
        zos = Option(new ZipOutputStream(fos.get))

        files(directory).foreach { filePath =>
          // The entry name is relative to the root, and the +1 skips the separator: with root
          // /w/suite, /w/suite/tests/a.dwl becomes tests/a.dwl.
          val name = filePath.substring(directory.getAbsolutePath.length + 1, filePath.length)
          // This is a prefix test on the relative path, so .gitignore and .github/... at the top
          // level are skipped too, while sub/.git/x is kept.
          if (!name.startsWith(".git") && !name.startsWith(".svn")) {
            CLILogger.logInfo(s"  + $name")
            zos.get.putNextEntry(new ZipEntry(name))
            val fis = new FileInputStream(filePath)
            try {
              // The whole file is buffered as a List of ints and written one byte at a time.
              readBytes(fis).takeWhile(_ > -1).toList foreach zos.get.write
            } finally {
              zos.get.closeEntry()
              fis.close()
            }
          } else {
            CLILogger.logDebug(s"  # $name (skipped)")
          }
        }

      } catch {
        // IOExceptions are logged and rethrown, so a partial or empty archive is never returned.
        case ioe: IOException =>
          CLILogger.logError(ioe.getMessage)
          throw ioe
      } finally {
        // The zip stream is closed before the file stream so that the archive's trailing directory
        // is written into it.
        if (zos.isDefined) zos.get.close()
        if (fos.isDefined) fos.get.close()
      }
    }

    // A groupUUID from the descriptor wins over --organization; if neither is present, the command
    // fails before any archive is built.
    val organizationId = descriptor.groupUUID.getOrElse {
      cfg.organizationId match {
        case Some(o) => o
        case _ =>
          throw new Exception("The organizationId is not present in exchange.json (as groupId). Specify it using --organization=UUID")
      }
    }

    CLILogger.logInfo("#Creating artifact...")

    // The suffix has no dot, so the name ends in "zip". deleteOnExit makes the returned file last
    // only as long as the JVM.
    val file = File.createTempFile("tmp-asset", "zip")
    file.deleteOnExit()

    compressDir(folderToZip, file)

    CLILogger.logInfo("# Creating artifact...OK")

    ZipFile(descriptor, organizationId, file)
  }

  def compressAndUpload(cfg: CLIArguments) : ZipFile = {
      // Returns the same ZipFile after upload, so callers can reuse its descriptor and
      // organizationId.
      val zip = compress(cfg)
      CLIXAPI.uploadZip(cfg, zip)
      zip
  }

  /**
   * A missing schedule becomes an IllegalArgumentException carrying the id.
   */
  private def getSchedule(cfg: CLIArguments, organizationId: String, scheduleId: String) = {
      val schedule = CLIXAPI.getSchedule(cfg, organizationId, scheduleId)
      require(schedule.isDefined, s"Could not find schedule $scheduleId")
      schedule.get
  }

  def updateSchedule(cfg: CLIArguments, scheduleId: Option[String], active: Boolean = true): Unit = {
    require(scheduleId.isDefined, "missing parameter scheduleId")
    val profile = cfg.ensureCredentialsProfile()
    CLILogger.logInfo(s"organizationId: ${profile.organization.get}")
    val schedule = getSchedule(cfg, profile.organization.get, scheduleId.get)
    // This amounts to active == schedule.active. For example, disabling an already inactive
    // schedule throws here, and no update request is sent.
    if ((active && schedule.active) || (!active && !schedule.active)) {
      val act = if (active) "enabled" else "disabled"
      throw new Exception(s"Schedule ${scheduleId.get} is already $act")
    }
    val updated = CLIXAPI.updateSchedule(cfg, profile.organization.get, schedule, active=active)
    CLILogger.logInfo(s"updated: $updated")
  }

  def removeSchedule(cfg: CLIArguments, scheduleId: Option[String] = None): Unit = {
    require(scheduleId.isDefined, "missing parameter scheduleId")
    val profile = cfg.ensureCredentialsProfile()
    CLILogger.logInfo(s"organizationId: ${profile.organization.get}")
    // Removal uses the suite and id taken from the fetched schedule, not the raw argument.
    val schedule = getSchedule(cfg, profile.organization.get, scheduleId.get)
    CLILogger.logInfo(s"scheduleId: ${scheduleId.get}")
    val suite = schedule.suite
    CLILogger.logInfo("testId: " + suite)
    val removed = CLIXAPI.removeSchedule(cfg, profile.organization.get, suite, schedule.id)
    CLILogger.logInfo(s"removed: $removed")
  }

  def listTargets(cfg: CLIArguments): Unit = {
    val profile = cfg.ensureCredentialsProfile()
    val targets = CLIXAPI.getTargets(cfg, profile.organization.get)
    CLILogger.logInfo(s"organizationId: ${profile.organization.get}")
    if (targets.isEmpty) {
      CLILogger.logInfo("targets: []")
    } else {
      CLILogger.logInfo("targets:")
      targets.foreach { x =>
        CLILogger.logInfo("- ")
        CLILogger.logInfo(s"  id: ${x.id}")
        CLILogger.logInfo(s"  name: ${x.name}")
        CLILogger.logInfo(s"  transport: ${x.transport}")
        // Targets without an organizationId are printed as "public".
        CLILogger.logInfo(s"  organizationId: ${x.organizationId.getOrElse("public")}")
      }
      CLILogger.logInfo("\n# total targets: " + targets.length)
    }
  }

  def listSchedules(cfg: CLIArguments, testId: Option[String] = None): Unit = {
    val profile = cfg.ensureCredentialsProfile()
    // Absent or "*" both print "*", but testId is passed unchanged to getSchedules in every case.
    if (testId.isDefined && !testId.contains("*")) {
      CLILogger.logInfo(s"suite: ${testId.get}")
    } else {
      CLILogger.logInfo("suite: *")
    }
    CLILogger.logInfo(s"organizationId: ${profile.organization.get}")
    val schedules = CLIXAPI.getSchedules(cfg, profile.organization.get, testId)
    val targets   = CLIXAPI.getTargets(cfg, profile.organization.get)
    if (schedules.isEmpty) CLILogger.logInfo("schedules: []")
    else {
      CLILogger.logInfo("schedules:")
      schedules.foreach { x =>
        // A cron that fails to parse yields None, so only the human-readable line is dropped.
        // Targets are matched by id among the organization's own list, and a miss prints a
        // warning.
        val humanReadableCron = CronHelpers.parseOption(x.cron).map(humanReadableVersion)
        val target            = targets.find(_.id == x.targetId)
        CLILogger.logInfo("- ")
        CLILogger.logInfo(s"  # ${x.assetId}")
        if (humanReadableCron.isDefined) {
          CLILogger.logInfo(s"  # ${humanReadableCron.get}")
        }
        CLILogger.logInfo(s"  id: ${x.id}")
        CLILogger.logInfo(s"  test: ${x.groupId}:${x.assetId}")
        CLILogger.logInfo(s"  version: ${x.version}")
        CLILogger.logInfo(s"  organizationId: ${x.organizationId}")
        CLILogger.logInfo(s"  target:")
        CLILogger.logInfo(s"    id: ${x.targetId}")

        if (target.isDefined) {
          CLILogger.logInfo(s"    name: ${target.get.name}")
          CLILogger.logInfo(s"    transport: ${target.get.transport}")
        } else {
          CLILogger.logInfo(s"    # Warning! target not found")
        }

        CLILogger.logInfo(s"  nextExecution: ${x.nextExecution}")
        CLILogger.logInfo(s"  cron: ${x.cron}")
        CLILogger.logInfo(s"  active: ${x.active}")
      }
      CLILogger.logInfo("\n# total schedules: " + schedules.length)
    }
  }
  
  def publishAndSchedule(cfg: CLIArguments, maybeCron: Option[Cron]) : Unit = {
    // Precedence is the explicit argument, then cfg.interval, then this fixed expression.
    val cron  = maybeCron.getOrElse(cfg.interval.getOrElse {
      CronHelpers.parse("0 */5 * */1 * ? *")
    })

    val zip = compressAndUpload(cfg)
    // Scheduling uses the descriptor and organizationId of the archive just uploaded.
    val result = CLIXAPI.scheduleTest(cfg, zip.descriptor, zip.organizationId.toString, cron.asString)
    CLILogger.logInfo(s"scheduleId: ${result.scheduleId}")
  }

  def generateTest(cfg: CLIArguments): Unit = {

    // assert throws AssertionError, not IllegalArgumentException. The file name must end in .raml.
    assert(cfg.fileToRun.isDefined && cfg.fileToRun.get.endsWith(".raml"), "RAML file is missing.")
    CLILogger.logInfo("Reading RAML...\n")
    // The file URL is built by concatenating localPath and fileToRun. Parsing is awaited for at
    // most 10 seconds, after which a TimeoutException ends the command.
    val suite = Await.result(
      TestSuite(s"file://${cfg.localPath}${cfg.fileToRun.get}"),
      10 seconds
    )
    CLILogger.logInfo(s"List of scenarios scaffolded from RAML file:\n ${suite.printOptions}")
    if (suite.messages.nonEmpty) {
      CLILogger.logInfo("Parser messages:")
      suite.messages.foreach { message =>
        CLILogger.logInfo(s" - $message")
      }
      CLILogger.logInfo("")
    }
    // The raw input line is handed to toDataWeave, which reports bad selections as a Failure.
    val selectedScenarios = StdIn.readLine("Please select scenarios for final suite (DWL) (numbers separated with space):\n>")
    suite.toDataWeave(selectedScenarios) match {
      case Success(content) =>
        CLILogger.logInfo(s"Generating test scenarios...\n")
        // pwd is concatenated directly with out.dwl, so it needs a trailing separator. Any
        // existing file is overwritten.
        val writer = new PrintWriter(new File(s"${cfg.pwd}out.dwl"))
        writer.write(content)
        writer.close()
        CLILogger.logInfo(s"Suite file has been successfully generated on: ${cfg.pwd}out.dwl")
      // The message is logged where the command ends, and the command fails.
      case Failure(f) => throw f
    }
  }

  def generateFilesFromEndpoint(cfg: CLIArguments): Unit = {
    require(cfg.files.nonEmpty, "missing endpoint")
    try {
      // new URL throws before cfg.files is shortened, so the catch below still reads the rejected
      // string from cfg.files.head.
      val uri = new URL(cfg.files.head)
      cfg.files = cfg.files.tail
      // Writes exchange.json before main.dwl. If exchange.json already exists, the require inside
      // throws IllegalArgumentException, which the catch does not intercept, and nothing is
      // written.
      BatPackageCommands.generateExchangeDescriptorForUrl(cfg, uri)
      BatPackageCommands.writeFile(cfg, "main.dwl", EndpointTemplate.scenario(uri, cfg.statusCode, cfg.suiteName))
    } catch {
      case e: MalformedURLException => throw new IllegalArgumentException(s"Invalid URL '${cfg.files.head}'. ${e.getMessage}", e)
    }
    // bat.yaml is written only when reporting options were given.
    if (cfg.hasReportingOptions) BatPackageCommands.writeFile(cfg, "bat.yaml", YAMLTemplate.testSpec(cfg))
  }

}

object BatPackageCommands {

  val descriptorName = "exchange.json"

  def getExchangeDescriptor(cfg: CLIArguments): ExchangeDescriptor = {
    val folder: File = new File(cfg.classPathRoot)
    require(folder.exists, s"Folder `${cfg.classPathRoot}` does not exist.")
    require(folder.isDirectory, s"`${cfg.classPathRoot}` is not a folder.")

    // A missing exchange.json is not an error: a default descriptor is generated and written to
    // disk as a side effect.
    folder.listFiles.find(_.getName == descriptorName) match {
      case None                   => generateExchangeDescriptorDefault(cfg, suiteName(folder))
      case Some(descriptor: File) =>
        val source = scala.io.Source.fromFile(descriptor)
        // The lines are joined without separators, and parseJson yields an Option; None becomes an
        // AssertionError.
        val maybeDescriptor = try Http.parseJson(source.getLines().mkString, classOf[ExchangeDescriptor]) finally source.close()
        assert(maybeDescriptor.nonEmpty, s"Could not parse $descriptorName")
        maybeDescriptor.get
    }
  }

  private def suiteName(folder: File) = {
    // If both bat.yaml and bat.yml exist, the one returned first by listFiles is used, and that
    // order is unspecified.
    val yaml = folder.listFiles().find(x => Seq("bat.yaml", "bat.yml").contains(x.getName))
    require(yaml.isDefined, "YAML file does not exist.")
    val fis = new FileInputStream(yaml.get)
    try {
      val spec = YAMLSpecParser.parseFile(fis)
      spec.suite.name
    } finally {
      fis.close()
    }
  }

  private def generateExchangeDescriptorDefault(cfg: CLIArguments, suiteName: String): ExchangeDescriptor = {
    import com.garletia.bat.runner.apis.Http._
    val profile = cfg.ensureCredentialsProfile()
    // ensureOrganization supplies the group; the descriptor is persisted so that later runs read
    // it instead of regenerating it.
    val descriptor = ExchangeDescriptor(suiteName, profile.ensureOrganization())
    writeFile(cfg, descriptorName, mapper.writeValueAsString(descriptor))
    descriptor
  }

  private def generateExchangeDescriptorForUrl(cfg: CLIArguments, endpoint: URL) = {
    import com.garletia.bat.runner.apis.Http._
    val profile = cfg.ensureCredentialsProfile()
    // Without --suiteName, the name comes from the host: for host h it is "Basic h test".
    val name = cfg.suiteName.getOrElse(s"Basic ${endpoint.getHost} test")
    val descriptor = ExchangeDescriptor.forEndpoint(name, endpoint.getHost, profile.ensureOrganization())

    val file: File = new File(cfg.classPathRoot, descriptorName)
    require(!file.exists, s"An $descriptorName file already exists in ${cfg.classPathRoot}")

    writeFile(cfg, descriptorName, mapper.writeValueAsString(descriptor))
  }

  private def writeFile(cfg: CLIArguments, fileName: String, content: String) = {
    val file: File = new File(cfg.classPathRoot, fileName)
    CLILogger.logDebug(s"Writing file ${file.getAbsolutePath}")
    // PrintWriter does not throw on write errors but records them, and checkError afterwards turns
    // any such error into an IllegalArgumentException. Creating the writer itself throws
    // FileNotFoundException if the file cannot be opened.
    val writer = new PrintWriter(file)
    writer.write(content)
    writer.close()
    require(!writer.checkError(), s"Could not write $fileName")
  }
}
