/*
 * Runs the CLI entry point in process through TestSupport.bat on suites in temp folders. It checks
 * the default run and reports, choosing a config, running a single file, how the start file is
 * found, validation with --validate and -V, and the help, version and info output. Each bat call
 * runs with its folder as user.dir and returns the exit status and captured output.
 */
package com.garletia.bat

import java.io.File
import java.nio.file.Files

import com.garletia.bat.TestSupport._
import org.junit.Assert._
import org.junit.Test

class EntryPointTest {

  @Test def runsTheSuiteOfTheFolderAndWritesTheDefaultReports(): Unit = {
    val dir = sampleSuite()
    val tmp = new File(System.getProperty("java.io.tmpdir"))
    // Rounded down to whole seconds, e.g. 5678 ms gives 5000, so a report whose modified time is
    // stored in whole seconds still passes the >= check.
    val start = System.currentTimeMillis() / 1000 * 1000
    val (status, out) = bat(dir)
    // The run exits with 1 even though the failing file is marked softFail.
    assertEquals(out, 1, status)
    assertTrue(out, out.contains("#  File: tests/passing.dwl") && out.contains("#  File: tests/failing.dwl"))
    // The default reports are found in the temp folder by name prefix and modified time: one json
    // report and one html report.
    val reports = tmp.listFiles().filter(f => f.getName.startsWith("bat_report_") && f.lastModified >= start).toSet
    assertEquals(Set("json", "html"), reports.map(_.getName.split('.').last))
    assertTrue(reports.exists(r => read(r).contains("\"name\" : \"passing with default\"")))

    // With the failing file rewritten to pass, --config=qa evaluates config/qa.dwl, so the test
    // names end in qa.
    write(new File(dir, "tests/failing.dwl"), "%dw 2.0\n---\n{ pass: true }")
    val out2 = new File(dir, "out.json")
    assertEquals(0, bat(dir, "--config=qa", s"--reporter=bat/Reporters/JSON.dwl;$out2")._1)
    assertTrue(read(out2).contains("passing with qa"))
    // A suite folder given as an argument ending in a slash runs from any working folder. A file
    // path runs only that file.
    assertEquals(0, bat(new File("/"), dir.getPath + "/")._1)
    assertEquals(0, bat(dir, s"${dir.getPath}/tests/passing.dwl", s"--reporter=bat/Reporters/JSON.dwl;$out2")._1)
    assertFalse(read(out2).contains("\"name\" : \"failing\""))
  }

  @Test def startFileIsResolvedAsTheCodeSays(): Unit = {
    // The error lists the start files in the order they are looked for.
    val (status, out) = bat(folder("README.md" -> "no suite here"))
    assertEquals(1, status)
    assertTrue(out, out.contains("Cannot find any start file: bat.yaml, bat.yml, main.dwl, test.dwl"))
    assertTrue(bat(sampleSuite(), "tests/none.dwl")._2.contains("Cannot find file tests/none.dwl."))
    // A lone main.dwl is enough to act as the start file.
    assertEquals(0, bat(folder("main.dwl" -> "%dw 2.0\n---\n{ kind: \"TEST\", name: \"main\", pass: true }"), "--reporter=bat/Reporters/JSON.dwl;/dev/null")._1)
  }

  @Test def validatesTheSuite(): Unit = {
    // The suite is moved into a folder whose name contains a space.
    val spaced = Files.move(sampleSuite().toPath, Files.createTempDirectory("my suite").resolve("s"))
    assertEquals(0, bat(spaced.toFile, "--validate")._1) // a path holding a space
    // -V is the short form of --validate. A file with a syntax error is named as not valid, and
    // the run exits with 1.
    val (status, out) = bat(sampleSuite("tests/failing.dwl" -> "%dw 2.0\n---\n{ pass: "), "-V")
    assertEquals(1, status)
    assertTrue(out, out.contains("File: tests/failing.dwl is NOT valid") && out.contains("Validations have failed."))
  }

  @Test def printsHelpVersionAndInfo(): Unit = {
    val dir = folder()
    val (status, help) = bat(dir, "--help")
    assertEquals(0, status)
    assertTrue(help, help.contains("BAT 🦇 Blackbox API Tester") && help.contains("  bat schedule ls") && help.contains("  bat whoami"))
    // Help is available per command and per subcommand. A command with no subcommand, or with an
    // unknown one, exits with 1.
    assertTrue(bat(dir, "schedule", "--help")._2.startsWith("Usage:\n  bat schedule list"))
    assertTrue(bat(dir, "schedule", "ls", "--help")._2.contains("This command will print to stdout all the schedules"))
    assertTrue(bat(dir, "worker", "id", "--help", "--debug")._2.contains("No help available."))
    val (missing, message) = bat(dir, "schedule")
    assertEquals(1, missing)
    assertTrue(message, message.contains("Valid options for command 'schedule' are:\n  bat schedule list\n  bat schedule ls"))
    assertEquals(1, bat(dir, "schedule", "start")._1)

    val (_, version) = bat(dir, "--version")
    assertTrue(version, version.matches("BAT Version: \\S+\n"))
    // Info shows the endpoints that env ci points at.
    val (infoStatus, info) = bat(dir, "info", "--bat-env=ci")
    assertEquals(0, infoStatus)
    assertTrue(info, info.contains("env: ci\ncli-xapi: http://localhost:9999\ncore services: http://localhost:8080\nworker API: http://localhost:8080"))
  }
}
