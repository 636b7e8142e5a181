/*
 * Launches a chosen release of the command-line tool inside the current JVM, downloading and
 * unpacking it under batDir when it is missing or, with --update, when its stored ETag differs
 * from the server's. execute parses wrapper options out of the arguments, then picks the version
 * from --bat-version, the first line of .bat-version in the working directory, or LATEST.
 * checkVersion consults upToDate and, when needed, downloadVersion, which fetches the zip via
 * doDownload, unzips it, stores the ETag and may relink bat-cli-LATEST. executeCli then loads the
 * version's lib directory into a new class loader and invokes the tool's main.
 */
package com.garletia.bat.cli;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * The following BatWrapper is meant to handle command-line capabilities from Java.
 * <p>
 * It reads the --bat-version option, the .bat-version file in the working directory or downloads the latest bat-version and runs the bat-cli.
 * <ul>
 * <li>Executes the selected or the latest BAT-CLI version on the same JVM</li>
 * <li>Handles the following wrapper parameters: --update, --version, --bat-version (also with a single dash)</li>
 * </ul>
 *
 * <p>Uses bat.temp.dir when set, otherwise ENV HOME, to download and unzip BatCLI</p>
 */
@SuppressWarnings({"squid:CallToDeprecatedMethod"})
public class BatWrapper {

  public static final String BAT_VERSION_FILE = ".bat-version";
  // Root for every installed version and for the temporary .download file; it is fixed once at
  // class load, so setting bat.temp.dir later has no effect.
  private static final File batDir = (System.getProperty("bat.temp.dir") != null) ? new File(System.getProperty("bat.temp.dir")) : new File(System.getenv("HOME"), ".bat");
  private static final String LATEST = "LATEST";
  private static final String BIN_PATH = "/bin/bat-cli";
  // Filled by parseOptions; maps each recognised option to its value, or to null for options
  // without an argument, so presence must be tested with containsKey rather than get.
  private HashMap<Option, String> options;
  // Read per instance from bat.repository.url; versionUrl and getLatestVersion append "/..." to
  // it, so a trailing slash yields a doubled one.
  private String BASE_URL = System.getProperty("bat.repository.url", "https://repository.example/nexus/content/repositories/releases/com/garletia/bat/bat-cli");

  public static void main(String[] args) {
    new BatWrapper().execute(args);
  }

  protected void execute(String[] args) {
    // Installs the default HTTPS socket factory before the version lookup or download opens any
    // connection.
    initSslContext();
    // Copied into a mutable list because parseOptions removes wrapper-only entries through its
    // iterator, which the fixed-size list from Arrays.asList would reject.
    List<String> argList = new ArrayList<>(Arrays.asList(args));
    parseOptions(argList);
    boolean update = hasOption(Option.UPDATE);
    try {
      if (update) {
        // Update mode asks the repository for the newest release, refreshes it if its stored ETag
        // differs, and records it in .bat-version, but never runs the tool.
        checkVersion(getLatestVersion(), true, true);
      } else {
        // Precedence is --bat-version, then .bat-version, then LATEST; orElse evaluates its
        // argument eagerly, so the file is read even when the option is given.
        String runningVersion = getVersionFromOption().orElse(getVersionFromFile().orElse(LATEST));
        try {
          // With both flags false, this only checks that bin/bat-cli exists for the version; there
          // is no ETag comparison and no version-file write.
          checkVersion(runningVersion, false, false);
        } catch (IOException e) {
          // Network error: continue with whatever version is available locally.
          System.err.println("Warning: Unable to check/download BAT version (network error): " + e.getMessage());
          System.err.println("Continuing with locally available version if present.");
        }
        // argList no longer contains --bat-version, which is wrapper-only; a --version argument
        // stays and is passed on to the tool too.
        String[] newArgs = argList.toArray(new String[0]);

        if (hasOption(Option.VERSION)) {
          System.out.println("BAT Wrapper Version: " + getWrapperVersion());
        }

        executeCli(runningVersion, newArgs);
      }
    } catch (Throwable e) {
      // Any failure, including an exception rethrown from the tool's main by executeCli, ends the
      // JVM with exit status -1.
      e.printStackTrace(System.err);
      System.exit(-1);
    }
  }

  // Downloads when upToDate reports the version missing or stale; with update set, .bat-version
  // then receives the extracted root directory name. latest is passed through so downloadVersion
  // relinks bat-cli-LATEST.
  private void checkVersion(String version, boolean update, boolean latest) throws IOException {
    if (!upToDate(version, update)) {
      String newVersion = downloadVersion(version, latest);
      if (update && newVersion != null) {
        writeVersionFile(newVersion);
      }
    } else if (update) {
      // When nothing was downloaded, the recorded name is the installed release's directory, e.g.
      // "bat-cli-1.2.3", whether or not the LATEST link points at it.
      writeVersionFile(batCLIDir(version).getName());
    }
  }


  // In update mode, compares the .etag saved at install time with the ETag from a HEAD request,
  // and a missing .etag counts as stale. Otherwise only the presence of bin/bat-cli matters, with
  // no network access.
  private boolean upToDate(String version, boolean update) throws IOException {
    if (update) {
      File file = new File(batCLIDir(version), ".etag");
      if (!file.exists()) {
        System.out.println("You have an older version of BAT " + version + ".");
        return false;
      }
      // Only the first line is compared; writeEtag stores the header value without a trailing
      // newline.
      String eTag = Files.readAllLines(file.toPath()).get(0);
      boolean upToDate = eTag.equals(getEtag(version));
      if (upToDate) {
        System.out.println("You are up-to-date!");
      } else {
        System.out.println("You have an older version of BAT " + version + ".");
      }
      return upToDate;
    } else if (!new File(batCLIDir(version), BIN_PATH).exists()) {
      System.out.println("You do not have the " + version + " version of BAT.");
      return false;
    }
    return true;
  }

  private String getWrapperVersion(){
    InputStream stream = BatWrapper.class.getClassLoader().getResourceAsStream("BAT-WRAPPER-VERSION.txt");
    // Joins all lines of the bundled resource without separators; without the resource the version
    // reads "Working Copy".
    return stream != null ? new BufferedReader(new InputStreamReader(stream)).lines().collect(Collectors.joining()) : "Working Copy";
  }

  // Records each recognised option written as --name, -name, --name=value or -name=value, and
  // drops wrapper-only ones from argList so the tool never sees them; unknown dashed arguments
  // stay untouched. E.g. ["-bat-version=1.2.3", "run"] leaves ["run"] with BAT_VERSION mapped to
  // "1.2.3".
  private void parseOptions(List<String> argList) {
    options = new HashMap<>();
    Iterator<String> iterator = argList.iterator();
    while (iterator.hasNext()) {
      String s = iterator.next();
      if (s.startsWith("--") || s.startsWith("-")) {
        // The split limit of 2 keeps any further '=' inside the value, e.g. "--bat-version=a=b"
        // gives the value "a=b".
        Option option = option(s.substring(s.startsWith("--") ? 2 : 1).split("=", 2));
        if (option != null && option.isWrapperOnly()) {
          iterator.remove();
        }
      }
    }
  }

  // Looks up the name part; a value-taking option without "=value" throws, and a repeated option
  // replaces the earlier value in the map.
  private Option option(String[] optionValue) {
    Option option = Option.option(optionValue[0]);
    String value = null;
    if (option != null) {
      if (option.hasArgument()) {
        if (optionValue.length == 1) {
          throw new IllegalArgumentException("Missing value for option --" + option.name());
        }
        value = optionValue[1];
      }
      options.put(option, value);
    }
    return option;
  }

  private Optional<String> getVersionFromOption() {
    return Optional.ofNullable(options.get(Option.BAT_VERSION));
  }

  // Reads only the first line of .bat-version in the working directory; an empty file yields an
  // empty Optional, so execute falls back to LATEST.
  private Optional<String> getVersionFromFile() throws IOException {
    File file = new File(System.getProperty("user.dir"), BAT_VERSION_FILE);
    if (!file.exists()) {
      return Optional.empty();
    }
    try (Stream<String> lines = Files.lines(file.toPath())) {
      return lines.findFirst();
    }
  }

  private boolean hasOption(Option option) {
    return options.containsKey(option);
  }

  // Builds a class loader over every file in the version's lib directory, parented to the system
  // loader's parent so the wrapper's own classpath is not delegated to, and sets it as the
  // thread's context loader before calling main reflectively.
  private void executeCli(String version, String[] args) throws Throwable {
    File libDir = new File(batCLIDir(version), "/lib");
    File[] files = libDir.listFiles();
    // listFiles returns null when lib does not exist, e.g. after execute tolerated a failed
    // download.
    if (files == null) {
      throw new FileNotFoundException("BAT CLI version " + version + " is not installed. "
          + "Directory not found: " + libDir.getAbsolutePath() + ". "
          + "Please check your network connection and try again.");
    }
    Stream<URL> urlStream = Arrays.stream(files)
        .map((f) -> {
          try {
            return new URL("file://" + f.getAbsolutePath());
          } catch (MalformedURLException e) {
          }
          return null;
        });

    URLClassLoader contextClassLoader = new URLClassLoader(urlStream.toArray(URL[]::new), ClassLoader.getSystemClassLoader().getParent());
    Thread.currentThread().setContextClassLoader(contextClassLoader);
    Class<?> mainClass = contextClassLoader.loadClass("com.garletia.bat.EntryPoint");
    Method mainMethod = mainClass.getMethod("main", String[].class);
    try {
      mainMethod.invoke(null, (Object) args);
    } catch (Exception e) {
      // invoke wraps exceptions thrown by main in InvocationTargetException; rethrowing the cause
      // lets execute print the tool's own error.
      throw (e.getCause() != null) ? e.getCause() : e;
    }
    // Reached only when main returns normally.
    contextClassLoader.close();
  }

  // Writes .bat-version only when the working directory holds a bat.yaml or bat.yml (any letter
  // case), storing the part after the second hyphen of an install directory name.
  private void writeVersionFile(String version) throws IOException {
    File dir = new File(System.getProperty("user.dir"));
    File[] files = dir.listFiles((dir1, name) -> name.equalsIgnoreCase("bat.yaml") || name.equalsIgnoreCase("bat.yml"));
    if (files != null && files.length > 0) {
      File file = new File(System.getProperty("user.dir"), BAT_VERSION_FILE);
      assert version.contains("-");
      // The argument is an install directory name, e.g. "bat-cli-1.2.3-RC1" splits to ["bat",
      // "cli", "1.2.3-RC1"] and writes "1.2.3-RC1".
      Files.write(file.toPath(), version.split("-", 3)[2].getBytes(StandardCharsets.UTF_8));
    }
  }

  public static void cleanBatDir() {
    removeDirectory(batDir);
  }

  // Deletes depth-first so each directory is empty before its own delete; delete's boolean result
  // is not checked.
  private static void removeDirectory(File dir) {
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      if (files != null && files.length > 0) {
        for (File aFile : files) {
          removeDirectory(aFile);
        }
      }
    }
    dir.delete();
  }

  // Resolves LATEST to a concrete release, downloads its zip into batDir/.download, replaces any
  // earlier install of that version, extracts it, saves the ETag and sets the launcher's
  // permissions, returning the zip's top-level directory name.
  private String downloadVersion(String version, boolean latest) throws IOException {
    // mkdir creates only batDir itself, so its parent must already exist.
    batDir.mkdir();

    File download = new File(batDir, ".download");
    String eTag;
    try {
      if (version.equals(LATEST)) {
        // Resolving here sends the install to bat-cli-<release> and forces latest on, so
        // bat-cli-LATEST becomes a link to it.
        version = getLatestVersion();
        latest = true;
      }
      System.out.println("The new version " + version + " will be downloaded in [" + batCLIDir(version) + "].");
      eTag = doDownload(version, download);
    } catch (XmlPullParserException e) {
      throw new IOException(e.getMessage());
    }

    // The old files are removed only after doDownload succeeded, so a failed fetch leaves the
    // previous install usable.
    removeDirectory(batCLIDir(version));
    // createSymbolicLink fails if the link already exists, so the old link is removed before
    // extraction and relinking.
    if (latest) {
      Files.deleteIfExists(batCLIDir(LATEST).toPath()); // the link only, not the version it points to
    }

    String root = unzip(download);
    // root is the first path segment of the first file entry, e.g. "bat-cli-1.2.3"; the ETag lands
    // beside bin and lib, where upToDate reads it.
    writeEtag(new File(batDir, root + "/.etag"), eTag);

    if (latest) {
      createSymLinkToLatest(root);
    }

    // Grants owner read, write and execute plus group execute on bin/bat-cli;
    // setPosixFilePermissions throws on a file system without POSIX attributes.
    HashSet<PosixFilePermission> perms = new HashSet<>();
    perms.add(PosixFilePermission.OWNER_EXECUTE);
    perms.add(PosixFilePermission.OWNER_WRITE);
    perms.add(PosixFilePermission.OWNER_READ);
    perms.add(PosixFilePermission.GROUP_EXECUTE);
    Files.setPosixFilePermissions(new File(batDir, root + BIN_PATH).toPath(), perms);

    download.delete();

    System.out.println("Version " + version + " has been successfully installed.");

    return root;
  }

  // E.g. version 1.2.3 maps to batDir/bat-cli-1.2.3, and LATEST to the link batDir/bat-cli-LATEST.
  private static File batCLIDir(String version) {
    return new File(batDir, "bat-cli-" + version);
  }

  private void createSymLinkToLatest(String root) throws IOException {
    Files.createSymbolicLink(batCLIDir(LATEST).toPath(), new File(batDir, root).toPath());
  }

  private void writeEtag(File file, String eTag) throws IOException {
    Files.write(file.toPath(), eTag.getBytes(StandardCharsets.UTF_8));
  }

  // Extracts every file entry below batDir, creating parent directories as needed; directory
  // entries are skipped because mkdirs covers them. Returns null if the archive has no file
  // entries.
  private String unzip(File zipFile) throws IOException {
    String root = null;
    // Closed however the extraction ends.
    try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
      ZipEntry entry = zipIn.getNextEntry();

      while (entry != null) {
        if (!entry.isDirectory()) {
          // Reject entries that would be extracted outside of batDir
          if (!new File(batDir, entry.getName()).getCanonicalPath().startsWith(batDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid zip entry: " + entry.getName());
          }
          new File(batDir, entry.getName()).getParentFile().mkdirs();
          if (root == null) {
            root = entry.getName().split("/")[0];
          }
          extractFile(zipIn, batDir + "/" + entry.getName());
        }
        zipIn.closeEntry();
        entry = zipIn.getNextEntry();

      }
    }
    return root;
  }

  private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
      int read;
      byte[] bytesIn = new byte[1000000];
      while ((read = zipIn.read(bytesIn)) != -1) {
        bos.write(bytesIn, 0, read);
      }
    }
  }

  // Streams the zip for the version into the given file and returns the response's ETag header,
  // which downloadVersion stores for upToDate. A 404 surfaces from getInputStream as
  // FileNotFoundException and is reported before being rethrown.
  protected String doDownload(String version, File download) throws IOException {
    OutputStream out = null;
    InputStream in = null;

    try {
      URL url = versionUrl(version);

      out = new BufferedOutputStream(new FileOutputStream(download));
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      in = conn.getInputStream();
      byte[] buffer = new byte[5000000];
      int numRead;
      long progressCounter = 0;
      System.out.print("Downloading version " + version + ". Please wait ");
      while ((numRead = in.read(buffer)) != -1) {

        // Allow thread interruption
        if (Thread.currentThread().isInterrupted()) {
          System.out.print("Download was interrupted.");
          throw new IOException("Download was interrupted.");
        }

        progressCounter += numRead;
        final int PROGRESS_CHUNK = 2500000;
        // At most one dot per read, with the remainder carried forward: a 3,000,000-byte read
        // prints one dot and keeps 500,000 toward the next.
        if ((progressCounter / PROGRESS_CHUNK) > 0) {
          System.out.print(".");
          progressCounter -= PROGRESS_CHUNK;
        }
        out.write(buffer, 0, numRead);
      }

      return conn.getHeaderField("ETag");
    } catch (FileNotFoundException f) {
      System.err.println("Zip file for version " + version + " not found on server.");
      throw f;
    } finally {
      // Runs on success and failure alike, ending the progress line and closing both streams.
      System.out.println();
      if (in != null) {
        in.close();
      }
      if (out != null) {
        out.close();
      }
    }
  }

  // Reads the repository's maven-metadata.xml and returns its versioning release element, the
  // version used by --update and for LATEST.
  private String getLatestVersion() throws IOException, XmlPullParserException {
    URL url = new URL(BASE_URL + "/maven-metadata.xml");
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    try (InputStream in = conn.getInputStream()) {
      MetadataXpp3Reader metadataXpp3Reader = new MetadataXpp3Reader();
      Metadata metadata = metadataXpp3Reader.read(in);
      return metadata.getVersioning().getRelease();
    } finally {
      conn.disconnect();
    }
  }

  // Builds a TLSv1.2 context with PKIX trust from the store named by javax.net.ssl.trustStore when
  // that file exists, otherwise the JDK default trust material, and makes it the default for
  // HttpsURLConnection. Any error only prints a warning and leaves the prior default factory in
  // place.
  private static void initSslContext() {
    try {
      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");

      String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
      String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
      String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", "");

      if (trustStorePath != null && new File(trustStorePath).exists()) {
        KeyStore trustStore = KeyStore.getInstance(trustStoreType);
        try (InputStream ts = new FileInputStream(trustStorePath)) {
          trustStore.load(ts, trustStorePassword.toCharArray());
        }
        tmf.init(trustStore);
      } else {
        tmf.init((KeyStore) null);
      }

      // The empty key manager array means no client certificate is offered.
      sslContext.init(new KeyManager[0], tmf.getTrustManagers(), null);
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    } catch (Exception e) {
      System.err.println("Warning: Unable to initialize SSL context: " + e.getMessage());
    }
  }

  private String getEtag(String version) throws IOException {
    // A HEAD request fetches only headers; any status other than 200 yields "0", which then won't
    // match a stored tag from a real download.
    HttpURLConnection connection = (HttpURLConnection) versionUrl(version).openConnection();
    connection.setRequestMethod("HEAD");
    if (connection.getResponseCode() == 200) {
      return connection.getHeaderField("ETag");
    }
    return "0";
  }

  private URL versionUrl(String version) throws MalformedURLException {
    // E.g. version 1.2.3 maps to BASE_URL/1.2.3/bat-cli-1.2.3.zip, the Maven release layout.
    return new URL(BASE_URL + "/" + version + "/bat-cli-" + version + ".zip");
  }

}
