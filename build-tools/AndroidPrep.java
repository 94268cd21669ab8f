/*
 * Prepares Android library dependencies and compiled resources before compilation. main unpacks
 * each AAR through unpackAar, which unzips it and copies the classes from its jars into a classes
 * directory. It also collects the library res directories and manifest packages, then builds one
 * aapt command. A SHA-256 stamp over that command and over the size and timestamp of every input
 * file decides whether aapt runs at all; the stamp is deleted before aapt starts and written again
 * only after aapt exits with 0. The static stubs field must be set before unpackAar runs, because
 * unzipClasses checks it for every class entry.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Build step run by Maven (exec-maven-plugin, JDK single-file source launcher) in generate-sources.
 *
 * 1. unpacks every AAR Maven resolved (paths from dependency:build-classpath) into
 *    target/aar/NAME/ and the contents of its classes.jar (and libs/*.jar) into
 *    target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor);
 * 2. runs Debian's aapt once over the app's res plus every library's res, generating R.java for the
 *    app package and for every library package (--extra-packages), R.txt, and the compiled
 *    resources APK (resources.ap_) that Robolectric's binary resources mode loads.
 *
 * Usage: java AndroidPrep.java key=value ...
 *   mainAars, allAars (path lists), buildDir, classesDir, testClassesDir, manifest, res, assets,
 *   frameworkRes, aapt, rJavaDir, apk, extraPackages (optional, ':'-separated),
 *   stubs (optional: the stand-ins' source root; library classes of the same name are not extracted)
 */
public class AndroidPrep {

  public static void main(String[] args) throws Exception {
    // Each argument is split at its first '=', so a value may itself contain '='. An argument with
    // no '=' makes substring throw, and a repeated key keeps its last value.
    Map<String, String> a = new LinkedHashMap<>();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      a.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    Path buildDir = Paths.get(a.get("buildDir"));
    // Set before any AAR is unpacked, since replacedByStandIn reads it while classes are
    // extracted.
    stubs = a.get("stubs") == null ? null : Paths.get(a.get("stubs"));
    Path aarDir = buildDir.resolve("aar");
    List<Path> mainAars = paths(a.get("mainAars"));
    List<Path> testAars = new ArrayList<>(paths(a.get("allAars")));
    // Test-only AARs are those in allAars but not in mainAars; removeAll compares Path objects, so
    // both lists must name an AAR by the same path text.
    testAars.removeAll(mainAars);

    List<Path> libRes = new ArrayList<>();
    Set<String> libPackages = new LinkedHashSet<>();
    for (Path aar : mainAars) {
      Path dir = unpackAar(aar, aarDir, Paths.get(a.get("classesDir")));
      Path res = dir.resolve("res");
      // Only res directories holding at least one regular file are passed to aapt.
      if (Files.isDirectory(res) && hasFiles(res)) {
        libRes.add(res);
      }
      // The LinkedHashSet drops a package named by two AARs and keeps first-seen order for
      // --extra-packages.
      String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
      if (pkg != null) {
        libPackages.add(pkg);
      }
    }
    for (Path aar : testAars) {
      // Test AARs only supply classes; their res and packages never reach aapt.
      unpackAar(aar, buildDir.resolve("aar-test"), Paths.get(a.get("testClassesDir")));
    }

    List<String> cmd = new ArrayList<>(Arrays.asList(
        a.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "-M", a.get("manifest"),
        "-I", a.get("frameworkRes"),
        "-J", a.get("rJavaDir"),
        "--output-text-symbols", buildDir.toString(),
        "-F", a.get("apk")));
    // first -S wins: the app's res overrides the libraries'
    cmd.add("-S");
    cmd.add(a.get("res"));
    for (Path r : libRes) {
      cmd.add("-S");
      cmd.add(r.toString());
    }
    // The assets argument is required even when the directory is absent, because Paths.get is
    // called on it here and again for the stamp.
    if (Files.isDirectory(Paths.get(a.get("assets")))) {
      cmd.add("-A");
      cmd.add(a.get("assets"));
    }
    if (a.get("extraPackages") != null) {
      // packages of the app's own former library modules, whose files use an unqualified R
      libPackages.addAll(Arrays.asList(a.get("extraPackages").split(":")));
    }
    if (!libPackages.isEmpty()) {
      cmd.add("--extra-packages");
      cmd.add(String.join(":", libPackages));
    }
    // Created before the skip check below, because hasFiles walks this directory and would throw
    // if it were missing.
    Files.createDirectories(Paths.get(a.get("rJavaDir")));
    // Written on every run, whether aapt is skipped or not, so the last command can be rerun by
    // hand.
    Files.writeString(buildDir.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    System.out.println("[android-prep] " + mainAars.size() + " AARs (" + testAars.size()
        + " test-only), " + libRes.size() + " library res dirs, library packages: " + libPackages);

    // skip aapt when nothing it reads changed (keeps R.java timestamps, so javac stays incremental)
    StringBuilder inputs = new StringBuilder(String.join("\0", cmd));
    // Library resources enter the stamp through the AAR files themselves, and walking a plain file
    // such as the manifest or an AAR yields just that file. Test AARs and the stubs tree are left
    // out, as aapt reads neither.
    List<Path> trees = new ArrayList<>(List.of(Paths.get(a.get("manifest")), Paths.get(a.get("res")),
        Paths.get(a.get("assets")), Paths.get(a.get("frameworkRes"))));
    trees.addAll(mainAars);
    for (Path t : trees) {
      if (!Files.exists(t)) continue;
      try (Stream<Path> s = Files.walk(t)) {
        // Sorting makes the digest independent of walk order. Each line is path, size and
        // modification time in milliseconds, so touching a file without changing its content still
        // reruns aapt.
        s.filter(Files::isRegularFile).sorted().forEach(f -> {
          try {
            inputs.append('\n').append(f).append(' ').append(Files.size(f)).append(' ')
                .append(Files.getLastModifiedTime(f).toMillis());
          } catch (IOException e) {
            // The lambda cannot throw IOException, so the exception is wrapped and ends main.
            throw new RuntimeException(e);
          }
        });
      }
    }
    String stamp = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
        .digest(inputs.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    Path stampFile = buildDir.resolve("aapt.stamp");
    Path apk = Paths.get(a.get("apk"));
    // All three outputs must be present and the stamp must match, so a deleted apk or an emptied R
    // directory forces a rerun even when inputs are unchanged.
    if (Files.exists(apk) && hasFiles(Paths.get(a.get("rJavaDir"))) && Files.exists(stampFile)
        && Files.readString(stampFile).equals(stamp)) {
      System.out.println("[android-prep] resources unchanged, aapt skipped");
      return;
    }
    System.out.println("[android-prep] " + String.join(" ", cmd));
    // Removing the old stamp first means a failed or interrupted aapt run leaves no stamp, so the
    // next build runs aapt again.
    Files.deleteIfExists(stampFile);
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println("[android-prep] aapt failed with exit code " + rc);
      // Exiting with aapt's own code fails the build step.
      System.exit(rc);
    }
    Files.writeString(stampFile, stamp);
  }

  /**
   * Splits on the platform path separator, trims each part and drops blank ones. On Unix,
   * "a.aar::b.aar" gives [a.aar, b.aar], and null or blank input gives an empty list.
   */
  static List<Path> paths(String list) {
    List<Path> out = new ArrayList<>();
    if (list == null || list.isBlank()) {
      return out;
    }
    for (String s : list.split(File.pathSeparator)) {
      if (!s.isBlank()) {
        out.add(Paths.get(s.trim()));
      }
    }
    return out;
  }

  /** Unpacks the AAR into outRoot/NAME and the classes it carries into classesDir. */
  static Path unpackAar(Path aar, Path outRoot, Path classesDir) throws IOException {
    // the group's last folder too: android.arch.core:runtime and android.arch.lifecycle:runtime share a file name
    Path groupDir = aar.getParent() == null || aar.getParent().getParent() == null ? null
        : aar.getParent().getParent().getParent();
    // For a repository path .../android/arch/core/runtime/1.1.1/runtime-1.1.1.aar the group folder
    // is "core", giving the directory name core-runtime-1.1.1.
    String name = (groupDir == null ? "" : groupDir.getFileName() + "-")
        + aar.getFileName().toString().replaceFirst("\\.aar$", "");
    Path dir = outRoot.resolve(name);
    Path stamp = dir.resolve(".unpacked");
    // The AAR is unzipped again only when the .unpacked marker is missing or older than the AAR
    // file; unzip overwrites files already there.
    if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
      unzip(Files.newInputStream(aar), dir);
      Files.writeString(stamp, aar.toString());
    }
    Files.createDirectories(classesDir);
    List<Path> jars = new ArrayList<>();
    // classes.jar goes first and the libs jars follow in sorted order, so a later jar's entry
    // overwrites an earlier one of the same name.
    if (Files.exists(dir.resolve("classes.jar"))) {
      jars.add(dir.resolve("classes.jar"));
    }
    Path libs = dir.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    }
    Path marker = dir.resolve(".classes-extracted");
    String where = classesDir.toString();
    // Extraction is skipped only if the marker is not older than .unpacked and every line it lists
    // is either the classes directory itself or a sampled entry still present there. Cleaning the
    // classes directory removes the samples and so forces extraction again.
    boolean done = Files.exists(marker) && Files.exists(classesDir)
        && Files.getLastModifiedTime(marker).compareTo(Files.getLastModifiedTime(stamp)) >= 0
        && Files.readAllLines(marker).stream().allMatch(l -> l.equals(where) || Files.exists(classesDir.resolve(l)));
    if (!done) {
      // The marker records the classes directory plus the first extracted entry of each jar; a jar
      // that yields nothing adds no line.
      List<String> sample = new ArrayList<>(List.of(where));
      for (Path jar : jars) {
        try (InputStream in = Files.newInputStream(jar)) {
          String first = unzipClasses(in, classesDir);
          if (first != null) sample.add(first);
        }
      }
      Files.write(marker, sample);
    }
    return dir;
  }

  static void unzip(InputStream in, Path dest) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(in)) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        Path target = dest.resolve(e.getName()).normalize();
        // normalize() folds "..", so an entry such as ../x that would land outside dest is
        // refused, and the whole unpack aborts.
        if (!target.startsWith(dest)) {
          throw new IOException("bad zip entry " + e.getName());
        }
        if (e.isDirectory()) {
          Files.createDirectories(target);
        } else {
          // Parent directories are created here because a zip need not contain directory entries.
          Files.createDirectories(target.getParent());
          // Files.copy reads only the current entry's bytes from the ZipInputStream.
          Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Extracts class files (and META-INF/services) and returns the name of one extracted entry. */
  static String unzipClasses(InputStream in, Path dest) throws IOException {
    String first = null;
    try (ZipInputStream zin = new ZipInputStream(in)) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String n = e.getName();
        // && binds tighter than ||: directories are skipped, and META-INF entries are skipped
        // unless they sit under META-INF/services/. Resources other than class files are extracted
        // too.
        if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) {
          continue;
        }
        Path target = dest.resolve(n).normalize();
        // The path check comes before the stubs check, so an escaping entry throws even if it
        // would otherwise have been skipped.
        if (!target.startsWith(dest)) {
          throw new IOException("bad zip entry " + n);
        }
        if (replacedByStandIn(n)) {
          continue;
        }
        Files.createDirectories(target.getParent());
        Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        // The method returns the first written entry, or null when every entry was skipped.
        if (first == null) first = n;
      }
    }
    return first;
  }

  /**
   * Source root checked by replacedByStandIn; null turns the check off.
   */
  static Path stubs;

  /** A library class that a stand-in in stubs/ replaces (same name) is not extracted over it. */
  static boolean replacedByStandIn(String entry) {
    if (stubs == null || !entry.endsWith(".class")) {
      return false;
    }
    // Strips the .class ending and everything from the first '$': "a/b/Foo$Bar$1.class" becomes
    // "a/b/Foo", so the entry is skipped when stubs/a/b/Foo.java exists.
    String outer = entry.replaceFirst("(\\$[^/]*)?\\.class$", "");
    return Files.exists(stubs.resolve(outer + ".java"));
  }

  /**
   * Throws if dir does not exist, so callers check isDirectory or create the directory first.
   */
  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.anyMatch(Files::isRegularFile);
    }
  }

  static String manifestPackage(Path manifest) throws Exception {
    if (!Files.exists(manifest)) {
      return null;
    }
    // The package is the root element's package attribute. A missing attribute comes back empty
    // and is turned into null, so it never reaches --extra-packages.
    String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(manifest.toFile()).getDocumentElement().getAttribute("package");
    return pkg.isEmpty() ? null : pkg;
  }
}
