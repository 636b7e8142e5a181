/*
 * Runs the cloud commands end to end through TestSupport.bat with env ci, checking each command's
 * exit status and printed text, along with the profile saved on disk and the state recorded by the
 * shared PlatformServer. JUnit makes a new instance for each test method, so each test gets a
 * profile name of its own, and the credentials and settings it stores stay apart from those of
 * other tests. Most tests log in first, because later commands rely on the token stored under that
 * profile.
 */
package com.garletia.bat

import java.io.File

import com.garletia.bat.TestSupport._
import org.junit.Assert._
import org.junit.Test

/** The cloud commands run as a user runs them, against the platform stand-in (env `ci`). */
class CloudCommandsTest {
  /**
   * Reading platform starts the server the first time, and that one server is then shared by every
   * test class in the JVM.
   */
  private val server = platform
  private val profile = s"p${System.nanoTime()}"

  /**
   * Every call adds --bat-env=ci and this test's profile after the caller's arguments. The
   * implicit input, empty by default, is what prompts read.
   */
  private def cli(dir: File, args: String*)(implicit input: String = ""): (Int, String) = bat(dir, args ++ Seq("--bat-env=ci", s"--profile=$profile"): _*)

  private def login(dir: File): Unit = assertEquals(0, cli(dir, "login", "--username=bat-user", "--password=bat-password")._1)

  private def suite(): File = {
    val dir = sampleSuite()
    login(dir)
    dir
  }

  @Test def loginWhoamiAndToken(): Unit = {
    val dir = folder()
    // A wrong password exits with 1 and prints the server's 401.
    val (wrong, refused) = cli(dir, "login", "--username=bat-user", "--password=nope")
    assertEquals((1, true), (wrong, refused.contains("401 Unauthorized")))
    // With no --password option, the password is read from input through the prompt.
    val (status, out) = cli(dir, "login", "--username=bat-user")("bat-password\n")
    assertEquals(out, 0, status)
    assertTrue(out, out.startsWith("Logged in as bat-user"))
    // Login stores the organization and host under the profile, and later commands read them from
    // there.
    val stored = CredentialsProfile.readProfiles(new File(CredentialsProfile.ANYPOINT_CREDENTIALS_PATH))(profile)
    assertEquals((Some(organization), Some("http://localhost:8080")), (stored.organization, stored.host))

    assertTrue(cli(dir, "whoami")._2.contains(s"username: bat-user\nprofile: $profile\norganizationId: $organization"))
    assertEquals(stored.token.get.token + "\n", cli(dir, "get_token")._2)
    assertTrue(server.tokens.contains(stored.token.get.token))
  }

  @Test def workerRegistrationAndTargets(): Unit = {
    val dir = suite()
    val (status, registered) = cli(dir, "worker", "register")
    assertEquals(0, status)
    // The target id is the text after the last ": " on the line that contains targetId:.
    val targetId = registered.linesIterator.find(_.contains("targetId:")).get.split(": ").last
    assertEquals(targetId + "\n", cli(dir, "worker", "id")._2)
    // The id is kept in Settings under the key <profile>.target.id, and unregister clears it.
    assertEquals(targetId, Settings.read(s"$profile.target.id").get)
    val targets = cli(dir, "target", "ls")._2
    assertTrue(targets, targets.contains(s"id: $targetId\n  name: ") && targets.contains("transport: DUMB") && targets.contains("organizationId: public"))
    assertEquals(0, cli(dir, "worker", "unregister")._1)
    assertEquals(None, Settings.read(s"$profile.target.id"))
    // A second unregister exits with 1 and leaves the setting absent.
    val (again, none) = cli(dir, "worker", "unregister") // none left: nothing is registered
    assertEquals((1, None), (again, Settings.read(s"$profile.target.id")))
    assertTrue(none.contains("doesn't have a registered worker"))
  }

  @Test def suitesArePackedPublishedAndScheduled(): Unit = {
    val dir = suite()
    // Pack lists each packed file with a "  + " prefix and writes exchange.json with the logged-in
    // organization as groupId.
    assertTrue(cli(dir, "exchange", "pack")._2.contains("  + tests/passing.dwl"))
    assertTrue(read(new File(dir, "exchange.json")).contains(s""""groupId" : "$organization""""))
    // The asset is renamed per profile, because the server is shared and publishing the same
    // group:asset:version a second time is refused, as the next lines show.
    write(new File(dir, "exchange.json"), read(new File(dir, "exchange.json")).replace("Samplesuite", s"suite-$profile"))
    assertTrue(cli(dir, "exchange", "publish")._2.contains("# Version 0.0.1 published"))
    val (again, conflict) = cli(dir, "exchange", "publish")
    assertEquals((1, true), (again, conflict.contains("An asset with that group:asset:version already exists")))

    // The version is bumped to 0.0.2, and the schedule listing shows that version.
    write(new File(dir, "exchange.json"), read(new File(dir, "exchange.json")).replace("0.0.1", "0.0.2"))
    val (_, created) = cli(dir, "schedule", "create", "--cron=0 0/5 * * * ?")
    val id = created.linesIterator.find(_.startsWith("scheduleId: ")).get.stripPrefix("scheduleId: ")
    val schedule = server.schedules(id)
    // The server stores the cron exactly as given, together with a fixed target id.
    assertEquals(("0 0/5 * * * ?", "0341f01f-0cae-4fc4-adbe-e445995c524c"), (schedule.cron, schedule.targetId))
    assertTrue(cli(dir, "schedule", "ls")._2.contains(s"id: $id\n  test: $organization:suite-$profile\n  version: 0.0.2"))
    assertEquals(0, cli(dir, "schedule", "disable", id)._1)
    // Disabling a schedule twice exits with 1 and names the schedule. Enable sets active on the
    // server again.
    val (twice, already) = cli(dir, "schedule", "disable", id)
    assertEquals((1, true), (twice, already.contains(s"Schedule $id is already disabled")))
    assertEquals(0, cli(dir, "schedule", "enable", id)._1)
    assertTrue(server.schedules(id).active)
    assertTrue(cli(dir, "schedule", "rm", id)._2.contains("removed: true"))
    assertFalse(server.schedules.contains(id))
    assertEquals(204, runner.apis.Http.delete(s"$api/users/7").getStatus) // an answer without a body

    // A groupId that differs from the logged-in organization is refused when publishing.
    write(new File(dir, "exchange.json"), read(new File(dir, "exchange.json")).replace(organization, "11111111-2222-3333-4444-555555555555"))
    assertTrue(cli(dir, "exchange", "publish")._2.contains("exchange.json::groupId contains a different organizationId"))
  }

  @Test def endpointSuitesAreWrittenAndScheduled(): Unit = {
    val dir = folder()
    login(dir)
    // Init with an endpoint writes three files: main.dwl with a GET on it, bat.yaml with the
    // webhook, and exchange.json with an asset id beginning localhost-.
    val (status, out) = cli(dir, "init", "http://localhost:8080/health", "--slack=https://hooks.example/x")
    assertEquals(out, 0, status)
    assertTrue(read(new File(dir, "main.dwl")).contains("GET `http://localhost:8080/health` with {} assert ["))
    assertTrue(read(new File(dir, "bat.yaml")).contains("SLACK_WEBHOOK: \"https://hooks.example/x\""))
    assertTrue(read(new File(dir, "exchange.json")).contains("\"assetId\" : \"localhost-"))

    // Scheduling an endpoint needs no suite folder, and it uses a seven-field default cron, unlike
    // the six-field cron passed to schedule create.
    val (scheduled, schedule) = cli(folder(), "schedule", "endpoint", "http://localhost:8080/health")
    assertEquals(schedule, 0, scheduled)
    val id = schedule.linesIterator.find(_.startsWith("scheduleId: ")).get.stripPrefix("scheduleId: ")
    assertEquals("0 */5 * * * ? *", server.schedules(id).cron)
  }

  @Test def anInitSuiteRunsAgainstItsEndpoint(): Unit = {
    val dir = folder()
    login(dir)
    // The suite is made by init against the local api, so its /health check answers 200. Changing
    // the path to /missing makes the api answer 404 and the run exit with 1.
    assertEquals(0, cli(dir, "init", s"$api/health")._1)
    val json = new File(dir, "report.json")
    val (passed, out) = cli(dir, s"--reporter=bat/Reporters/JSON.dwl;$json")
    assertEquals(out, 0, passed)
    assertTrue(out, out.contains("  Basic localhost test") && out.contains("    answer 200") && out.contains("200 must equal 200"))
    assertTrue(read(json), read(json).contains("\"prefix\" : \"SUITE\"") && read(json).contains("\"name\" : \"answer 200\""))
    write(new File(dir, "main.dwl"), read(new File(dir, "main.dwl")).replace("/health", "/missing"))
    val (failed, failure) = cli(dir)
    assertEquals(failure, (1, true), (failed, failure.contains("✗ 404 must equal 200")))
  }

  @Test def trackedRunsReportToThePlatform(): Unit = {
    val dir = suite()
    write(new File(dir, "exchange.json"), s"""{"name": "Tracked", "groupId": "$organization", "assetId": "tracked-$profile", "version": "1.0.0", "classifier": "Custom"}""")
    // A sample-suite run exits with 1. The execution is then found on the server by
    // organization:asset:version, with STARTED before ENDED and the JSON result and analytics
    // attached.
    assertEquals(1, cli(dir, "--track")._1)
    val execution = server.executions.values.find(_.testId == s"$organization:tracked-$profile:1.0.0").get
    assertEquals(Seq("STARTED", "ENDED"), execution.statuses)
    assertTrue(execution.result.get.contains("\"name\" : \"passing with default\""))
    assertTrue(execution.analytics.get.contains("\"results\" : [ {\n    \"name\" : \"passing with default\",\n    \"pass\" : true"))
  }
}
