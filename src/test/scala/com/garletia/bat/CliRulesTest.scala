/*
 * Checks the CLI's offline rules by calling their classes directly, without running a command:
 * token lifetime, how profiles merge in the credentials file, how arguments become env, reporters,
 * file to run, commands and interval, which cron strings parse, how an exchange descriptor
 * validates its coordinates, and how a credential pool hands entries to virtual users. Most
 * assertions compare exact values or exact exception messages, so rewording a message in the code
 * under test breaks these tests.
 */
package com.garletia.bat

import java.io.File

import com.garletia.bat.runner.pipeline.CredentialPool
import com.garletia.bat.types.ExchangeDescriptor
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class CliRulesTest {

  @Test def tokenLastsOneHourAndProfilesAreSavedBesideEachOther(): Unit = {
    // Token times are whole epoch seconds, and the boundary is inclusive: a token issued exactly
    // 3600 seconds ago is still valid, one issued 3601 seconds ago is not.
    val now = System.currentTimeMillis() / 1000
    assertTrue(Token("t", now - 3600).isValid)
    assertFalse(Token("t", now - 3601).isValid)

    // These write to the real credentials path, in order: profile one, then a null name, then one
    // again with a token. Reading back shows that the later write for one replaces the earlier one
    // and that a null name is stored as default.
    CredentialsProfile("one", "u1", "p1").updateProfile()
    CredentialsProfile(null, "u2", "p2").updateProfile()
    CredentialsProfile("one", "u3", "p3", token = Some(Token("tok", now))).updateProfile()
    val profiles = CredentialsProfile.readProfiles(new File(CredentialsProfile.ANYPOINT_CREDENTIALS_PATH))
    assertEquals("u3", profiles("one").username)
    assertEquals(Some("tok"), profiles("one").token.map(_.token))
    assertEquals("default", profiles("default").name)
    assertEquals("u2", profiles("default").username)
  }

  @Test def argumentsResolveOptionsAndFiles(): Unit = {
    val dir = TestSupport.folder("tests/a.dwl" -> "x")
    val pwd = dir.getPath + "/"
    // From these arguments env resolves to qa: neither the empty --env nor -E=dev wins. A reporter
    // given as file;outFile splits into file and Some(outFile), a bare -R file gets None, and the
    // order of reporters is kept.
    val cfg = new CLIArguments(Array("--env=", "--config=qa", "-E=dev", "--reporter=bat/Reporters/JSON.dwl;out.json", "-R=my.dwl"), pwd)
    assertEquals("qa", cfg.env)
    assertEquals(List(Some("out.json"), None), cfg.reporters.map(_.outFile))
    assertEquals(List("bat/Reporters/JSON.dwl", "my.dwl"), cfg.reporters.map(_.file))
    assertEquals("default", new CLIArguments(Array(), pwd).env)
    // A reporter value with three parts is rejected at construction, with this exact message.
    assertEquals("Reporters must have two parts, `--reporter={reporterFile};{outFile}`",
      Try(new CLIArguments(Array("--reporter=a;b;c"), pwd)).failed.get.getMessage)

    // A file under pwd becomes fileToRun relative to pwd, e.g. pwd + tests/a.dwl gives
    // tests/a.dwl. A folder argument ending in a slash becomes the class path root with no file, a
    // missing .dwl stays as given, and a file outside the working folder fails with "is not
    // relative".
    val file = new CLIArguments(Array(s"${pwd}tests/a.dwl"), pwd)
    assertEquals((Some("tests/a.dwl"), pwd), (file.fileToRun, file.classPathRoot))
    assertEquals((None, "other/"), { val f = new CLIArguments(Array("other/"), pwd); (f.fileToRun, f.classPathRoot) })
    assertEquals((Some("missing.dwl"), pwd), { val f = new CLIArguments(Array("missing.dwl"), pwd); (f.fileToRun, f.classPathRoot) })
    assertTrue(Try(new CLIArguments(Array(s"${pwd}tests/a.dwl"), "/nowhere/").fileToRun).failed.get.getMessage.contains("is not relative"))

    // An unknown subcommand fails a require, and the message lists every valid worker subcommand.
    assertEquals("requirement failed: Valid options for command 'worker' are:\n  bat worker register\n  bat worker unregister\n  bat worker id",
      Try(new CLIArguments(Array("worker", "start"), pwd)).failed.get.getMessage)
    val help = new CLIArguments(Array("schedule", "--help"), pwd)
    assertEquals((Some("schedule"), None), (help.command, help.subCommand))
    // A cron and an interval together conflict, but only when interval is read. Quotes around a
    // cron value are stripped.
    assertTrue(Try(new CLIArguments(Array("--cron=0 0 * * * ?", "--interval=5"), pwd).interval).failed.get.getMessage.startsWith("requirement failed: Conflict"))
    assertEquals("0 0 12 * * ?", new CLIArguments(Array("--cron='0 0 12 * * ?'"), pwd).interval.get.asString)
  }

  @Test def cronExpressionsAreQuartz(): Unit = {
    // Expressions are Quartz style with a seconds field. Plain text and an out-of-range hour (25)
    // both give None rather than throwing.
    assertEquals("every 5 minutes", CronHelpers.humanReadableVersion(CronHelpers.parse("0 0/5 * * * ?")))
    assertEquals(None, CronHelpers.parseOption("every minute"))
    assertEquals(None, CronHelpers.parseOption("0 0 25 * * ?"))
  }

  @Test def exchangeDescriptorChecksItsCoordinates(): Unit = {
    // The asset id drops the space in the name, the version defaults to 0.0.1, and groupUUID is
    // set only while groupId parses as a UUID. With groupId and assetId both empty, groupId is the
    // one reported.
    val descriptor = ExchangeDescriptor("My Api", TestSupport.organization)
    assertEquals(("MyApi", "0.0.1", Some(TestSupport.organization)), (descriptor.assetId, descriptor.version, descriptor.groupUUID.map(_.toString)))
    assertEquals(None, descriptor.copy(groupId = "my.group").groupUUID)
    descriptor.ensureValidGAV()
    assertEquals("requirement failed: exchange.json::groupId is invalid", Try(descriptor.copy(groupId = "", assetId = "").ensureValidGAV()).failed.get.getMessage)
    assertEquals("requirement failed: exchange.json::version is invalid", Try(descriptor.copy(version = null).ensureValidGAV()).failed.get.getMessage)
  }

  @Test def credentialPoolSpreadsVirtualUsers(): Unit = {
    val pool = CredentialPool.parse("""[{"user":"a"},{"user":"b"},{"user":"c"}]""")
    // Index i picks entry i mod 3, so 3 gives a and 4 gives b. A negative index fails, and an
    // empty or non-array pool is refused.
    assertEquals(Seq("a", "b", "c", "a", "b"), (0L until 5L).map(CredentialPool.select(pool, _)("user")))
    assertTrue(Try(CredentialPool.select(pool, -1)).isFailure)
    assertTrue(Try(CredentialPool.parse("[]")).failed.get.getMessage.contains("empty"))
    assertTrue(Try(CredentialPool.parse("{}")).failed.get.isInstanceOf[IllegalArgumentException])
    // The result holds the map's values together with every credential value, with duplicates
    // merged: {s, a} plus {a, b, c} gives {s, a, b, c}.
    assertEquals(Set("s", "a", "b", "c"), CredentialPool.obfuscationValues(Map("k" -> "s", "j" -> "a"), pool).values.toSet)
  }
}
