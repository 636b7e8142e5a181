/*
 * Parses the bat tool's command line into flags, named options, a command with an optional
 * subcommand, and a file or folder to run. Arguments starting with a dash become options and the
 * rest become positional files. The constructor then takes the command and subcommand off the
 * front of the files. Named values come from resolveOption, which matches the first --name=value
 * entry, and several settings fall back to environment variables or system properties. Building an
 * instance also sets global state: the BAT_STACK and BAT_DEBUG system properties, the worker
 * logger, logger colors and the environment's URLs.
 */
package com.garletia.bat

import java.io.File
import java.nio.file.Files
import java.util.UUID

import com.cronutils.model.Cron
import com.garletia.bat.APIs.WorkerAPI
import com.garletia.bat.runner.model.BatReporter

class CLIArguments(
    val args: Array[String],
    val pwd: String = System.getProperty("user.dir") + "/"
) {

  def resolveOption[T](option: String, f: String => Option[T]): Option[T] =
    CLIArguments.resolveOption(options, option, f)

  def resolveOption(option: String): Option[String] =
    CLIArguments.resolveOption(options, option, { f => Some(f) })

  /**
   * Fails with IllegalArgumentException when no profile resolved, otherwise logs in with that
   * profile before returning it.
   */
  def ensureCredentialsProfile(): CredentialsProfile = {
    require(credentialsProfile.nonEmpty, "Missing credentials")
    CLIXAPI.login(this, credentialsProfile.get)
    credentialsProfile.get
  }

  /**
   * Each value uses the --name=value argument first, then the environment variable, then the
   * default if one is given; the ones without a default are None when neither is set.
   */
  lazy val ANYPOINT_PROFILE =
    eitherArgEnv("profile", "ANYPOINT_PROFILE",  "default")
  lazy val ANYPOINT_USERNAME =
    eitherArgEnv("username", "ANYPOINT_USERNAME")
  lazy val ANYPOINT_PASSWORD =
    eitherArgEnv("password", "ANYPOINT_PASSWORD")
  lazy val ANYPOINT_ORG =
    eitherArgEnv("organization", "ANYPOINT_ORG")
  lazy val ANYPOINT_ENV =
    eitherArgEnv("environment", "ANYPOINT_ENV", "prod")

  /**
   * These lazy values read options, so none may be forced before options is assigned below.
   */
  lazy val token =
    resolveOption("token")
  lazy val target =
    resolveOption("target")
  lazy val statusCode =
    resolveOption("status-code")
  lazy val newRelicLicense =
    resolveOption("new-relic-license")
  lazy val slack =
    resolveOption("slack")
  lazy val sumo =
    resolveOption("sumo")
  lazy val pagerDutyKey =
    resolveOption("pager-duty-key")
  lazy val name =
    resolveOption("name").getOrElse(System.getProperty("user.name"))

  /**
   * Reads a JVM system property, not an environment variable.
   */
  val isCI: Boolean = java.lang.Boolean.getBoolean("CI_TESTING")

  /**
   * A value like "--env=qa" lands in options; "run.dwl" or "login" lands in files.
   */
  private val partitioned = args.partition(_.startsWith("-"))
  var options = partitioned._1
  var files = partitioned._2

  val commands = Seq("login", "init", "schedule", "whoami", "worker", "target",
    "get_token", "info", "exchange", "generate")
  val subCommands = Map(
    "generate" -> Seq("from_raml"),
    "worker" -> Seq("register","unregister", "id"),
    "schedule" -> Seq("list", "ls", "create", "endpoint", "rm", "remove",
      "disable", "enable"),
    "exchange" -> Seq("pack", "publish"),
    "target" -> Seq("ls", "list")
  )
  val isCommand: Boolean = files.nonEmpty && commands.contains(files.head)
  var command: Option[String] = None
  var subCommand: Option[String] = None

  val info: Boolean = !options.contains("--no-info")
  val colors: Boolean = !options.contains("--no-color")
  val version: Boolean = options.contains("--version")
  val debug: Boolean = options.contains("--debug") || isCI
  val help: Boolean = options.contains("--help")
  val weaveDebug: Boolean = debug
  val printStack: Boolean = options.contains("--stack") || debug
  if (printStack) {
    System.setProperty("BAT_STACK", "true")
  }
  val validate: Boolean = options.contains("--validate") || options.contains("-V")
  val track: Boolean = options.contains("--track")
  val initFolder: Boolean = options.contains("--init-folder")

  /**
   * Forces the reporting lazy values, which is safe only because options is already set above.
   */
  val hasReportingOptions: Boolean = newRelicLicense.isDefined || slack.isDefined || sumo.isDefined || pagerDutyKey.isDefined

  val batEnv: String = resolveOption("bat-env")
    .getOrElse(if(isCI) "ci" else Option(System.getenv("BAT_ENV"))
      .getOrElse("prod"))

  val organizationId: Option[UUID] = resolveOption("organization", {org => Option(UUID.fromString(org))})

  /**
   * Unlike resolveOption, this also accepts the single-dash "-E=" prefix; "--env=qa" yields "qa",
   * and empty values are skipped before falling back to the ENV variable, then "default".
   */
  val env: String = options
    .filter(x => x.startsWith("-E=") || x.startsWith("--env=") || x.startsWith("--config="))
    .map(_.replaceFirst("-E=","")
      .replaceFirst("--env=","")
      .replaceFirst("--config=",""))
    .find(_.nonEmpty)
    .getOrElse(Option(System.getenv("ENV")).getOrElse("default"))

  /**
   * "-R=junit;out.xml" gives reporter "junit" writing to out.xml; ":" also separates, and three or
   * more parts throw.
   */
  val reporters: List[BatReporter] = options
    .filter(x => x.startsWith("-R=") || x.startsWith("--reporter="))
    .map { x =>
      x.replaceFirst("-R=", "")
        .replaceFirst("--reporter=", "")
        .split(";|:").toList match {
        case reporterFile :: outFile :: Nil => new BatReporter(null, reporterFile, Some(outFile))
        case reporterFile :: Nil => new BatReporter(null, reporterFile, None)
        case _ => throw new Exception("Reporters must have two parts, " +
          "`--reporter={reporterFile};{outFile}`")
      }
    }
    .toList

  // Takes the command off files; for commands with subcommands, outside help the next word must be
  // a listed subcommand or construction fails with the usage list.
  if (isCommand) {
    command = Some(files.head)
    files = files.tail

    if (subCommands.contains(command.get)) {
      val subs = subCommands(command.get)
      if (help) {
        if (files.nonEmpty && subs.contains(files.head)) {
          subCommand = Some(files.head)
          files = files.tail
        }
      } else {
        val subCommandsHelp = subs.map(x => s"bat ${command.get} $x").mkString("\n  ")
        require(files.nonEmpty && subs.contains(files.head), s"Valid options for command '${command.get}' are:\n  $subCommandsHelp")
        if (files.nonEmpty && subs.contains(files.head)) {
          subCommand = Some(files.head)
          files = files.tail
        }
      }
    }
  }

  if (debug) {
    System.setProperty("BAT_DEBUG", "true")
  }

  val localPath: String = if (!pwd.endsWith("/")) pwd + "/" else pwd
  val suiteName: Option[String] = resolveOption("name")

  WorkerAPI.logger = CLILogger
  ConfigureCLIUrls.configureWithEnv(batEnv)

  private def eitherArgEnv(argv: String, env: String, default: String): String =
    resolveOption(argv, { p => Some(p) })
      .getOrElse(Option(System.getenv(env))
        .getOrElse(default))

  private def eitherArgEnv(argv: String, env: String): Option[String] =
    Option(resolveOption(argv, { p => Some(p) })
      .getOrElse(System.getenv(env)))

  /**
   * An endpoint schedule without --init-folder uses a fresh temp folder. Archive or folder
   * arguments become the class path root. A missing file is passed on as given. An existing file
   * has localPath stripped, so with pwd "/work/", "/work/t/a.dwl" becomes "t/a.dwl", while an
   * absolute path outside it throws.
   */
  lazy val (fileToRun: Option[String], classPathRoot: String) = {
    if (command.contains("schedule") && subCommand.contains("endpoint") && !initFolder) {
      (None, Files.createTempDirectory("batTemp_").toAbsolutePath.toString)
    } else if (files.nonEmpty) {
      val fileArg = files.head
      if (fileArg.endsWith(".jar") || fileArg.endsWith(".zip") || fileArg.endsWith("/") || fileArg.endsWith("\\")) {
        (None, fileArg)
      } else {
        val file = new File(fileArg)
        if (!file.exists || !file.isFile) {
          (Some(fileArg), localPath)
        } else {
          if (!fileArg.contains(localPath) && file.isAbsolute) {
            throw new Error(s"File '$fileArg' is not relative to the current folder '$localPath'")
          } else {
            (Some(fileArg.replaceAllLiterally(localPath, "")), localPath)
          }
        }
      }
    } else {
      (None, localPath)
    }
  }

  lazy val credentialsProfile: Option[CredentialsProfile] = CredentialsProfile(this)

  CLILogger.colors = colors

  /**
   * Accepts at most one of --cron and --interval.
   */
  lazy val interval: Option[Cron] = {
    val cron = resolveOption("cron")
    val interval = resolveOption("interval")
    if (cron.isDefined || interval.isDefined) {
      require(cron.isEmpty || interval.isEmpty, s"Conflict: you specified both --cron=${cron.get} and --interval=${interval.get}")
      /* TODO: Implement interval-based scheduling */
      if (interval.isDefined) {
        throw new NotImplementedError("interval is not implemented yet")
      }

      if (cron.isDefined) {
        // Strips one pair of matching surrounding quotes, so "'0 * * * *'" is parsed as 0 * * * *.
        var sanitizedValue = cron.get.trim
        if (sanitizedValue.startsWith("\"") && sanitizedValue.endsWith("\"") ||
          sanitizedValue.startsWith("'") && sanitizedValue.endsWith("'")) {
          sanitizedValue = sanitizedValue.substring(1, sanitizedValue.length - 1)
        }
        Some(CronHelpers.parse(sanitizedValue))
      } else {
        None
      }
    } else {
      None
    }
  }
}

object CLIArguments {
  /**
   * Only the first "--option=" entry is used. If f throws, the error is logged and None is
   * returned, so a malformed UUID for --organization yields None instead of failing.
   */
  def resolveOption[T](options: Array[String], option: String, f: String => Option[T]): Option[T] = {
    options.find(_.startsWith(s"--$option=")) match {
      case Some(o) =>
        try {
          f(o.replaceFirst(s"--$option=", ""))
        } catch {
          case e: Exception =>
            CLILogger.logError(s"Error reading argument --$option:")
            CLILogger.logError(e.getMessage)
            None
        }
      case None => None
    }
  }
}
