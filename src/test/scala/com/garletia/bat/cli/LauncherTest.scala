/*
 * Tests the launcher by running BatWrapper as a separate Java process against a release repository
 * served locally by PlatformServer. Before any test runs, the object builds zipped releases from
 * the test's own compiled classes and jars. The tests then check installing on first use, choosing
 * the version from an option, a file or the latest, what --update installs and records, which
 * options the wrapper strips, and refusing a zip entry that leaves its folder. The temp folder,
 * port and server are shared by every test: serve sets them up, and stop shuts the server down and
 * deletes the folder.
 */
package com.garletia.bat.cli

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import org.apache.commons.io.FileUtils
import org.apache.maven.artifact.repository.metadata.Metadata
import org.codehaus.plexus.util.xml.pull.XmlPullParserException
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import platform.PlatformServer

import scala.collection.JavaConverters._
import scala.io.Source

object LauncherTest {
  /**
   * The launcher's own release version, read from the resource and trimmed of its line break.
   */
  val version: String = Source.fromResource("BAT-VERSION.txt").mkString.trim
  val older = "0.0.2"
  val tmp: File = Files.createTempDirectory("launcher").toFile
  /**
   * A port is found by binding port 0 and then releasing it.
   */
  val port: Int = freePort()
  var platform: PlatformServer = _

  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /**
   * Each pair gives an entry name and the file whose bytes become that entry. Parent folders are
   * created first.
   */
  def zip(to: File, entries: Seq[(String, File)]): File = {
    to.getParentFile.mkdirs()
    val out = new ZipOutputStream(Files.newOutputStream(to.toPath))
    for ((name, file) <- entries) { out.putNextEntry(new ZipEntry(name)); Files.copy(file.toPath, out) }
    out.close()
    to
  }

  /**
   * The folder or jar that the class was loaded from.
   */
  def location(c: Class[_]) = new File(c.getProtectionDomain.getCodeSource.getLocation.toURI)

  /** A repository with the CLI as `version` (LATEST) and `older` (built from the test's classpath), and 0.0.1 whose entry leaves the folder. */
  @BeforeClass def serve(): Unit = {
    // The compiled classes are zipped into bat-cli.jar, with entry names taken relative to the
    // classes folder.
    val classes = location(classOf[BatWrapper]).toPath
    val cliJar = zip(new File(tmp, "bat-cli.jar"), Files.walk(classes).iterator.asScala.map(_.toFile).filter(_.isFile)
      .map(f => classes.relativize(f.toPath).toString -> f).toSeq)
    // Under Maven the test class path comes from the surefire property, otherwise from
    // java.class.path. Only jars are kept, and the built cliJar is added to them.
    val jars = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path")).split(File.pathSeparator)
      .filter(_.endsWith(".jar")).map(new File(_)) :+ cliJar
    val repository = new File(tmp, "repository")
    // Each release zip holds bat-cli-<v>/bin/bat-cli and bat-cli-<v>/lib/<jars>.
    for (v <- Seq(version, older)) zip(new File(repository, s"$v/bat-cli-$v.zip"),
      (s"bat-cli-$v/bin/bat-cli" -> new File("src/assembly/bin/bat-cli")) +: jars.map(j => s"bat-cli-$v/lib/${j.getName}" -> j))
    // Release 0.0.1 holds only an entry named ../escaped.txt.
    zip(new File(repository, "0.0.1/bat-cli-0.0.1.zip"), Seq("../escaped.txt" -> cliJar))
    platform = PlatformServer.start(new File("stubs/platform-data.json"), Some(repository), port, freePort())
  }

  @AfterClass def stop(): Unit = try platform.stop() finally FileUtils.deleteDirectory(tmp)
}

class LauncherTest {
  import LauncherTest._

  /**
   * Suite folders sit under tmp, so stop deletes them along with everything else.
   */
  private def folder() = Files.createTempDirectory(tmp.toPath, "suite").toFile

  /** Starts the launcher as a user does, in `dir` (also its HOME): its exit status and output. */
  private def bat(dir: File, args: String*): (Int, String) = {
    // The launcher's class path holds only the locations of these three classes, not the full test
    // class path.
    val cp = Seq(classOf[BatWrapper], classOf[Metadata], classOf[XmlPullParserException]).map(location(_).getPath)
    // Home, the temp folder and the repository all point into dir or at the local server, so each
    // folder starts with nothing installed. Stderr is merged into the captured output.
    val builder = new ProcessBuilder((Seq(s"${sys.props("java.home")}/bin/java", s"-Duser.home=$dir", s"-Dbat.temp.dir=$dir/.bat",
      s"-Dbat.repository.url=http://localhost:$port/repository", "-cp", cp.mkString(File.pathSeparator),
      classOf[BatWrapper].getName) ++ args).asJava).directory(dir).redirectErrorStream(true)
    builder.environment.put("HOME", dir.getPath)
    val process = builder.start()
    // All output is read before waitFor, so a full pipe cannot block the child process.
    val out = Source.fromInputStream(process.getInputStream).mkString
    (process.waitFor(), out)
  }

  @Test def latestInstalledThenRun(): Unit = {
    val dir = folder()
    val (status, out) = bat(dir, "--version")
    assertTrue(version, version.matches("\\d.*"))
    assertEquals(out, 0, status)
    // The first run installs and reports it, and a second run prints only the version lines.
    assertTrue(out, out.contains(s"Version $version has been successfully installed.\nBAT Wrapper Version: $version\nBAT Version: $version\n"))
    assertEquals((0, s"BAT Wrapper Version: $version\nBAT Version: $version\n"), bat(dir, "--version"))
  }

  @Test def versionFromOptionThenFileThenLatest(): Unit = {
    val dir = folder()
    // A version file in the folder selects older. --bat-version overrides that file.
    Files.write(new File(dir, BatWrapper.BAT_VERSION_FILE).toPath, older.getBytes)
    val byFile = bat(dir, "--version")._2
    assertTrue(byFile, byFile.contains(s"You do not have the $older version of BAT."))
    val byOption = bat(dir, s"--bat-version=$version", "--version")._2
    assertTrue(byOption, byOption.contains(s"You do not have the $version version of BAT."))
  }

  @Test def updateInstallsTheNewestAndRecordsIt(): Unit = {
    val dir = folder()
    Files.write(new File(dir, "bat.yaml").toPath, "suite: {name: s}\n".getBytes)
    val (home, versionFile) = (new File(dir, ".bat"), new File(dir, BatWrapper.BAT_VERSION_FILE))
    // This installs older and points the LATEST link at it, and --update then installs the newest
    // release and writes its version to the version file.
    bat(dir, s"--bat-version=$older", "--version")
    Files.createSymbolicLink(new File(home, "bat-cli-LATEST").toPath, new File(home, s"bat-cli-$older").toPath)
    assertEquals(0, bat(dir, "--update")._1)
    assertTrue(new File(home, s"bat-cli-$older/bin/bat-cli").exists) // the release LATEST pointed at stays
    assertEquals(version, new String(Files.readAllBytes(versionFile.toPath)))
    // Already installed, with no LATEST link: the installed release is recorded
    Files.delete(new File(home, "bat-cli-LATEST").toPath); versionFile.delete()
    val (status, out) = bat(dir, "--update")
    assertEquals(out, (0, version), (status, new String(Files.readAllBytes(versionFile.toPath))))
  }

  @Test def wrapperOnlyOptionsNotPassedOn(): Unit = {
    // parseOptions, called through reflection because it is private, removes both spellings of the
    // bat-version option from the list in place and keeps everything else in order.
    val args = new java.util.ArrayList(java.util.Arrays.asList("--bat-version=1.2", "-bat-version=1.3", "--version", "--update", "--debug", "suite/"))
    val parseOptions = classOf[BatWrapper].getDeclaredMethod("parseOptions", classOf[java.util.List[_]])
    parseOptions.setAccessible(true)
    parseOptions.invoke(new BatWrapper, args)
    assertEquals(Seq("--version", "--update", "--debug", "suite/"), args.asScala)
  }

  @Test def entryLeavingTheFolderRefused(): Unit = {
    val dir = folder()
    // Release 0.0.1 is refused with a non-zero exit, and no file is written outside the install
    // folder.
    val (status, out) = bat(dir, "--bat-version=0.0.1")
    assertTrue(out, status != 0 && out.contains("Invalid zip entry: ../escaped.txt"))
    assertFalse(new File(dir, "escaped.txt").exists)
  }
}
