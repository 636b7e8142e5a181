/*
 * Holds the help text for every command and prints the entry that matches the parsed arguments.
 * Plain commands use their name as the key, while subcommands use "command.subCommand". A separate
 * "<global>" entry holds the general usage text. printHelp prints one matching entry, or, when no
 * command is given, the global text followed by a list of every command or subcommand that has a
 * help entry.
 */
package com.garletia.bat.commands

import com.garletia.bat.{CLIArguments, CLILogger, EntryPoint}

import scala.collection.mutable

trait BatHelpCommands {

  /**
   * The map is mutable so that alias keys can be added after it is built. The version in the
   * global text is read once, when the trait is initialised.
   */
  val helpContent: mutable.Map[String, String] = mutable.Map(
    "<global>" ->
      s"""
        |BAT 🦇 Blackbox API Tester
        |
        |Version: ${EntryPoint.getVersion}
        |
        |Test commands:
        |  bat
        |    Executes the current folder. The program searches for `bat.yaml`, `main.dwl` files and then executes it.
        |
        |
        |  bat ~/path/to/folder/
        |    Executes the desired folder. The program searches for `bat.yaml`, `main.dwl` files and then executes it.
        |
        |
        |  bat ./folder/file.dwl
        |    Executes the desired file. The root of the project will be the current folder.
        |    The root of the project is used to resolve imports, load libraries and files.
        |
        |
        |  bat --validate
        |    Validates the syntax and grammar of the project.
        |
        |
        |  bat --config=devX
        |    Executes loading a configuration from the file `./config/devX.dwl`
        |    and injecting the result in a input called `config`.
        |
        |
        |  bat --version
        |    This command prints the current version to the standard output.
        |
        |
        |  bat --update
        |    This command updates the software to the latest version of BAT
        |    and configures a `.bat-version` file in the current folder.
        |    Bat always respect the `.bat-version` configuration to run the tests,
        |    if the specified version is missing, it will be downloaded before execution.
        |
        |This command line also offers cloud integration, to schedule and configure tests and monitors using the Anypoint Platform.
        |
      """.stripMargin,
    "whoami" ->
      """
        |Usage:
        |  bat whoami [--profile=<profile>]
        |
        |Prints basic user information to the standard output.
        |Other profiles might be used with the --profile= option.
      """.stripMargin,
    "login" ->
      """
        |Usage:
        |  bat login --username=<username> --password=<password> [--profile=<profile>]
        |
        |Create or verify a user named <username> in the specified profile,
        |and save the credentials to the ~/.anypoint/credentials file.
        |If no profile is specified, the "default" profile will be used.
        |
        |This command uses your Anypoint Platform user account.
      """.stripMargin,
    "get_token" ->
      """
        |Usage:
        |  bat get_token [--profile=<profile>]
        |
        |This command prints the user token to the standard output.
      """.stripMargin,
    "schedule" ->
      """
        |Usage:
        |  bat schedule list
        |  bat schedule ls
        |  bat schedule endpoint <url> [--cron="<cron>"] [--target=<targetId>] [--slack=<slackWebHook>] [--sumo=<sumoEndpoint>] [--pager-duty-key=<serviceKey>]
        |  bat schedule remove <scheduleId>
        |  bat schedule rm <scheduleId>
        |  bat schedule enable <scheduleId>
        |  bat schedule disable <scheduleId>
        |
      """.stripMargin,
    "schedule.enable" ->
      """
        |Usage:
        |  bat schedule enable <scheduleId>
        |
        |This command will enable a schedule by its id (active=true).
        |The list of schedules is available executing `bat schedule list`.
      """.stripMargin,
    "schedule.disable" ->
      """
        |Usage:
        |  bat schedule disable <scheduleId>
        |
        |This command will disable a schedule by its id (active=false).
        |The list of schedules is available executing `bat schedule list`.
      """.stripMargin,
    "schedule.list" ->
      """
        |Usage:
        |  bat schedule list
        |
        |Alias:
        |  bat schedule ls
        |
        |This command will print to stdout all the schedules from the profile's organization.
      """.stripMargin,
    "schedule.endpoint" ->
      """
        |Usage:
        |  bat schedule endpoint <url> [--cron="<cron>"] [--target=<targetId>] [--slack=<slackWebHook>] [--sumo=<sumoEndpoint>] [--pager-duty-key=<serviceKey>]
        |
        |This command will create a monitor for the specified url.
        |A cron expression might be present in the option --cron="expr", otherwise the default is "every 5 minutes".
        |To set the name of the suite, just use the --name="The name of the suite".
      """.stripMargin,
    "schedule.remove" ->
      """
        |Usage:
        |  bat schedule remove <scheduleId>
        |
        |Alias:
        |  bat schedule rm <scheduleId>
        |
        |This command will delete a schedule by its id.
        |The list of schedules is available executing `bat schedule list`.
      """.stripMargin,
    "target" ->
      """
        |Usage:
        |  bat target list
        |  bat target ls
        |
      """.stripMargin,
    "schedule.create" ->
      """
        |Usage:
        |  bat schedule create [--cron="<cron>"]
        |
        |This command will zip; upload the current folder and create a new schedule for that
      """.stripMargin,
    "target.list" ->
      """
        |Usage:
        |  bat target list
        |
        |Alias:
        |  bat target ls
        |
        |This command will print to stdout all the available targets for the current user.
      """.stripMargin
  )

  // The aliases point to the same text as their full names, so "schedule ls" and "schedule list"
  // print the same help. These lines run after the map is built, in the order of the trait body,
  // and would fail on a missing key if they ran earlier.
  helpContent("schedule.ls") = helpContent("schedule.list")
  helpContent("schedule.rm") = helpContent("schedule.remove")
  helpContent("target.ls")   = helpContent("target.list")

  /**
   * The command and subcommand chosen at parse time decide which single entry is printed. A
   * missing entry only produces a warning, never an exception.
   */
  def printHelp(cfg: CLIArguments): Unit = {
    if (cfg.command.isDefined) {
      if (cfg.subCommand.isDefined) {
        // For example, command "schedule" with subCommand "rm" gives the key "schedule.rm", which
        // resolves through the alias added above.
        val key = s"${cfg.command.get}.${cfg.subCommand.get}"
        if (helpContent.contains(key)) {
          // The trim removes the leading newline and trailing indentation left by stripMargin
          // around each entry.
          CLILogger.logInfo(helpContent(key).trim)
        } else {
          CLILogger.logWarn("No help available.")
        }
      } else {
        // A command without a subcommand uses its own entry, for example "schedule", which gives a
        // usage summary of all its subcommands.
        if (helpContent.contains(cfg.command.get)) {
          CLILogger.logInfo(helpContent(cfg.command.get).trim)
        } else {
          CLILogger.logWarn("No help available.")
        }
      }
    } else {
      // The global text is printed untrimmed, so its surrounding blank lines stay in the output.
      CLILogger.logInfo(helpContent("<global>"))
      cfg.commands.foreach { command =>
        // For a command that has a subcommand list, only subcommands with help entries are listed.
        // For example, "target" with "ls" lists "bat target ls" because the alias exists. Other
        // commands are listed only if they have their own entry.
        if (cfg.subCommands.contains(command)) {
          cfg.subCommands(command).foreach { subCommand =>
            if (helpContent.contains(s"$command.$subCommand")) {
              CLILogger.logInfo(s"  bat $command $subCommand")
            }
          }
        } else {
          if (helpContent.contains(command)) {
            CLILogger.logInfo(s"  bat $command")
          }
        }
        // This blank line is printed after every command, even when nothing was listed for it.
        CLILogger.logInfo("")
      }
      // The closing hint points to the per-command entries handled in the branches above.
      CLILogger.logInfo("\nExecute: 'bat <command> --help' to detailed information about each command.")
    }
  }

}
