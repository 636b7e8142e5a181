/*
 * Builds CLIArguments from the raw arguments, configures the logger from them, and then does
 * exactly one thing: prints help, prints the version, validates or runs the folder's suite, or
 * dispatches a command and sub-command to the mixed-in command traits or BatWorkerCommands. run
 * turns the outcome into an exit status, and main hands that status to System.exit. Errors are
 * logged by their message.
 */
package com.garletia.bat

import com.garletia.bat.APIs.WorkerAPI
import com.garletia.bat.commands.{BatCommands, BatHelpCommands, BatPackageCommands, BatWorkerCommands}

import scala.io.Source
import scala.util.Try

/**
 * The CLI's start: reads the arguments and runs the command they name. With no command the suite
 * of the folder runs (or is validated with --validate). The exit status is 0 only when everything
 * asked for succeeded.
 */
object EntryPoint extends BatCommands with BatHelpCommands with BatPackageCommands {

  def main(args: Array[String]): Unit = System.exit(run(args))

  /**
   * The version recorded by the build, or "Working Copy" when run from sources.
   */
  def getVersion: String =
    // getResourceAsStream gives null when the resource is absent, and Option turns that into the
    // fallback; a failed read also falls back.
    Option(getClass.getClassLoader.getResourceAsStream("BAT-VERSION.txt"))
      .map(stream => Try(Source.fromInputStream(stream).mkString.trim).getOrElse("Working Copy"))
      .getOrElse("Working Copy")

  def run(args: Array[String]): Int = try {
    val cfg = new CLIArguments(args)
    CLILogger.configure(cfg)
    // Help wins over version, and both win over any command or validation.
    if (cfg.help) printHelp(cfg)
    else if (cfg.version) CLILogger.logInfo(s"BAT Version: $getVersion")
    else cfg.command match {
      // Whatever runValidations returns is discarded, so this branch gives status 1 only when it
      // throws.
      case None if cfg.validate => runValidations(cfg)
      case None => if (!runTests(cfg).getPass) return 1
      // A missing sub-command becomes "", which only the wildcard cases such as ("login", _)
      // accept.
      case Some(command) => runCommand(command, cfg.subCommand.getOrElse(""), cfg)
    }
    0
  } catch {
    case e: Throwable =>
      CLILogger.logError(Option(e.getMessage).getOrElse(e.toString))
      // Boolean.getBoolean reads a JVM system property (-DBAT_STACK=true), not an environment
      // variable.
      if (java.lang.Boolean.getBoolean("BAT_STACK")) e.printStackTrace()
      1
  }

  /**
   * No default case exists, so an unknown command or unlisted sub-command throws MatchError, which
   * run catches and reports as status 1.
   */
  private def runCommand(command: String, subCommand: String, cfg: CLIArguments): Unit = (command, subCommand) match {
    case ("login", _) =>
      val profile = cfg.ensureCredentialsProfile()
      CLILogger.logInfo(s"Logged in as ${profile.username} (profile `${profile.name}`, organization ${profile.organization.getOrElse("-")})")
    case ("whoami", _) =>
      val profile = cfg.ensureCredentialsProfile()
      CLILogger.logInfo(s"username: ${profile.username}")
      CLILogger.logInfo(s"profile: ${profile.name}")
      CLILogger.logInfo(s"organizationId: ${profile.organization.getOrElse("")}")
      CLILogger.logInfo(s"host: ${profile.host.getOrElse("")}")
    // If the profile has no token, get throws and the exit status becomes 1.
    case ("get_token", _) => CLILogger.logInfo(cfg.ensureCredentialsProfile().token.get.token)
    case ("info", _) =>
      CLILogger.logInfo(s"BAT Version: $getVersion")
      CLILogger.logInfo(s"env: ${cfg.batEnv}")
      CLILogger.logInfo(s"cli-xapi: ${CLIXAPI.host}")
      CLILogger.logInfo(s"core services: ${WorkerAPI.coreServicesEndpoint}")
      CLILogger.logInfo(s"worker API: ${WorkerAPI.workerAPIEndpoint}")
      CLILogger.logInfo(s"profile: ${cfg.ANYPOINT_PROFILE}")
      CLILogger.logInfo(s"credentials: ${CredentialsProfile.ANYPOINT_CREDENTIALS_PATH}")
      CLILogger.logInfo(s"settings: ${Settings.SETTINGS_PATH}")
    case ("init", _) => generateFilesFromEndpoint(cfg)
    case ("worker", "register") => BatWorkerCommands.registerWorker(cfg)
    case ("worker", "unregister") => BatWorkerCommands.unregisterWorker(cfg)
    case ("worker", "id") => BatWorkerCommands.printWorker(cfg)
    case ("target", _) => listTargets(cfg)
    // Schedule sub-commands use the first positional file as their target, or None when no file is
    // given.
    case ("schedule", "list" | "ls") => listSchedules(cfg, cfg.files.headOption)
    case ("schedule", "create") => publishAndSchedule(cfg, cfg.interval)
    case ("schedule", "endpoint") =>
      generateFilesFromEndpoint(cfg)
      // Runs the same steps as init, then the same steps as schedule create.
      publishAndSchedule(cfg, cfg.interval)
    case ("schedule", "rm" | "remove") => removeSchedule(cfg, cfg.files.headOption)
    case ("schedule", "enable") => updateSchedule(cfg, cfg.files.headOption, active = true)
    case ("schedule", "disable") => updateSchedule(cfg, cfg.files.headOption, active = false)
    case ("exchange", "pack") => CLILogger.logInfo(s"# Artifact: ${compress(cfg).file.getAbsolutePath}")
    case ("exchange", "publish") => compressAndUpload(cfg)
    case ("generate", "from_raml") => generateTest(cfg)
  }
}
