/*
 * Prepares library resources for linking with the old aapt tool, and patches the R sources it
 * produces; the first argument picks one of three modes. unpack extracts each .aar's classes.jar,
 * R.txt, manifest and res/ entries into a folder of its own. The default mode copies each
 * library's res folders, skipping -vN folders above maxApi, and rewrites the values XML that tool
 * rejects. It also declares every @+id in an extra res folder and writes stripped-attrs.txt and
 * aapt.properties. rgen runs after aapt and reads stripped-attrs.txt to put those attrs back into
 * the app R. It then writes one R class per library package whose fields point at the app R, and
 * can add alias R classes.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Makes the res/ folders of unpacked AARs linkable by Debian's aapt (v1, Android 10, framework API 29).
 * Usage: java AarRes.java unpack <dirOfAarFiles> <outDir>   (outDir/<name>/{classes.jar,res,R.txt,AndroidManifest.xml})
 *        java AarRes.java rgen <rDir> <appPackage> <unpackedAarsDir> <outDir>/stripped-attrs.txt   (after aapt)
 *        java AarRes.java <unpackedAarsDir> <outDir> <aapt> <framework-res.apk> [maxApi=29]
 * Writes outDir/<lib>/... (fixed res trees), outDir/zz-ids (all @+id names) and outDir/aapt.properties with
 *   aapt.res.args = -S dir ... (library res dirs, in order), aapt.extra.packages = p1:p2:...
 */
public class AarRes {
  /**
   * Captures a macro's name and text body; a body containing '<' does not match. The leading \s*
   * takes the line break and indentation before the tag, so removing a match leaves no blank line.
   */
  static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
  static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
  /**
   * Reluctant and DOTALL, so each match runs across lines from one <declare-styleable to the first
   * closing tag after it, and each block is handled on its own.
   */
  static final Pattern STYLEABLE = Pattern.compile("<declare-styleable.*?</declare-styleable>", Pattern.DOTALL);
  /**
   * Matches an attr line whether format comes before name, after it, or not at all; dedupeAttrs
   * keys on the captured name.
   */
  static final Pattern ATTR_LINE = Pattern.compile("<attr (?:format=\"[^\"]*\" )?name=\"([^\"]+)\"(?: format=\"[^\"]*\")?\\s*/>");
  /**
   * Only android: attrs that carry a format; the capture keeps the android: prefix, so the rewrite
   * leaves a bare reference to the framework attr.
   */
  static final Pattern ANDROID_ATTR_FMT = Pattern.compile("<attr (?:format=\"[^\"]*\" )?name=\"(android:[^\"]+)\"(?: format=\"[^\"]*\")?\\s*/>");
  /**
   * Group 1 drops the android: prefix so the name can be looked up in the framework attr set; the
   * leading whitespace goes away with a removed line.
   */
  static final Pattern ANDROID_ATTR_REF = Pattern.compile("\\s*<attr name=\"android:([^\"]+)\"\\s*/>");
  /**
   * Only style items whose content is plain text match; an item holding child elements is left as
   * it is.
   */
  static final Pattern ANDROID_ITEM = Pattern.compile("\\s*<item name=\"android:([^\"]+)\"[^>]*>[^<]*</item>");
  /**
   * A dimen whose value ends in % or %p, e.g. 50% or 12.5%p.
   */
  static final Pattern PCT_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([0-9.]+%p?)</dimen>");
  /**
   * The -vN suffix at the end of a qualifier folder name, e.g. 31 in values-v31 or 29 in
   * values-night-v29.
   */
  static final Pattern VQUAL = Pattern.compile("-v(\\d+)$");
  static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");

  public static void main(String[] a) throws Exception {
    // Both named modes return early, so everything after the rgen block is the default mode.
    if (a[0].equals("unpack")) { unpack(Paths.get(a[1]), Paths.get(a[2])); return; }
    if (a[0].equals("rgen")) {
      rgen(Paths.get(a[1]), a[2], Paths.get(a[3]), Paths.get(a[4]));
      // A sixth rgen argument is a colon-separated package list. alias must come after rgen: it
      // rereads the app R that rgen just wrote, and it overwrites any R.java that rgen wrote under
      // the same package.
      if (a.length > 5) alias(Paths.get(a[1]), a[2], a[5].split(":"));
      return;
    }
    Path in = Paths.get(a[0]), out = Paths.get(a[1]);
    String aapt = a[2], fw = a[3];
    int maxApi = a.length > 4 ? Integer.parseInt(a[4]) : 29;
    // The framework attr list is read before the output folder is deleted, so a failing aapt dump
    // stops the run with the previous output still in place.
    Set<String> fwAttrs = frameworkAttrs(aapt, fw);
    deleteTree(out);
    Files.createDirectories(out);
    List<Path> libs;
    // Sorting by folder name fixes both the order of the -S arguments and the order of the package
    // list.
    try (Stream<Path> s = Files.list(in)) { libs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    List<String> resArgs = new ArrayList<>(), pkgs = new ArrayList<>();
    List<Path> xmls = new ArrayList<>();
    for (Path lib : libs) {
      Path res = lib.resolve("res"), rtxt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
      // A package is listed only for libraries with a non-empty R.txt and a manifest, and only
      // once; this holds even when the library has no res folder.
      if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0 && Files.isRegularFile(man)) {
        Matcher m = PKG.matcher(read(man));
        if (m.find() && !pkgs.contains(m.group(1))) pkgs.add(m.group(1));
      }
      if (!Files.isDirectory(res)) continue;
      Path dst = out.resolve(lib.getFileName());
      boolean any = false;
      try (Stream<Path> s = Files.list(res)) {
        for (Path d : s.sorted().collect(Collectors.toList())) {
          // values-v31 gives 31, which is above the default maxApi of 29, so that whole folder is
          // skipped; a folder without a -vN suffix is never skipped.
          Matcher v = VQUAL.matcher(d.getFileName().toString());
          if (v.find() && Integer.parseInt(v.group(1)) > maxApi) continue; // needs a newer framework-res
          try (Stream<Path> f = Files.list(d)) {
            // Only the direct children of each qualifier folder are copied. The later passes
            // rewrite these copies, so the unpacked trees stay unchanged.
            for (Path x : f.collect(Collectors.toList())) {
              Path t = dst.resolve(d.getFileName().toString()).resolve(x.getFileName().toString());
              Files.createDirectories(t.getParent());
              Files.copy(x, t, StandardCopyOption.REPLACE_EXISTING);
              if (t.toString().endsWith(".xml")) xmls.add(t);
              any = true;
            }
          }
        }
      }
      if (any) { resArgs.add("-S"); resArgs.add(dst.toAbsolutePath().toString()); }
    }
    // pass 1: macros (aapt2 4.1+ feature) to inline
    Map<String, String> macros = new HashMap<>();
    // Macro definitions from every library are gathered before any rewrite, so a reference can use
    // a macro defined in another library; a name defined twice keeps the value read last.
    for (Path x : xmls) if (x.getParent().getFileName().toString().startsWith("values")) {
      Matcher m = MACRO_DEF.matcher(read(x));
      while (m.find()) macros.put(m.group(1), m.group(2));
    }
    Set<String> ids = new TreeSet<>();
    List<String> stripped = new ArrayList<>();
    for (Path x : xmls) {
      String s = read(x), o = s;
      boolean values = x.getParent().getFileName().toString().startsWith("values");
      // The order matters: the format-stripping rewrite runs before the styleable pass so that
      // android attrs declared with a format are also checked against the framework list.
      // Deduplication runs last because that rewrite can turn two different lines into the same
      // reference.
      if (values) {
        // Definitions are removed because their text is inlined further down.
        s = MACRO_DEF.matcher(s).replaceAll("");
        s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");           // <id> tag is aapt2-only
        s = ANDROID_ATTR_FMT.matcher(s).replaceAll("<attr name=\"$1\"/>");             // no re-declaring android attrs
        // E.g. <dimen name="w">50%</dimen> becomes <item name="w" type="dimen"
        // format="fraction">50%</item>.
        s = PCT_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        s = replace(STYLEABLE, s, m -> stripNewAndroidAttrs(m.group(0), fwAttrs, stripped)); // e.g. android:lStar (API 31)
        // A style item for an android attr the framework lacks is removed whole, value included.
        s = replace(ANDROID_ITEM, s, m -> fwAttrs.contains(m.group(1)) ? m.group(0) : "");
        s = replace(STYLEABLE, s, m -> dedupeAttrs(m.group(0)));
      }
      // Up to five rounds, so a macro whose text is itself a @macro reference is expanded to that
      // depth. An unknown name stays as it is, and the loop stops once no @macro/ remains. This
      // applies to every copied XML file, not just values.
      for (int i = 0; i < 5 && s.contains("@macro/"); i++)
        s = replace(MACRO_REF, s, m -> macros.getOrDefault(m.group(1), m.group(0)));
      // Ids are taken after the rewrites, from every copied XML file; the TreeSet drops duplicates
      // and sorts them for ids.xml.
      Matcher m = PLUS_ID.matcher(s);
      while (m.find()) ids.add(m.group(1));
      if (!s.equals(o)) Files.writeString(x, s, StandardCharsets.UTF_8);
    }
    // aapt v1 rejects forward @id/x references that aapt2 accepts: declare every @+id up front
    Path idsDir = out.resolve("zz-ids/values");
    Files.createDirectories(idsDir);
    StringBuilder sb = new StringBuilder("<resources>\n");
    for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(idsDir.resolve("ids.xml"), sb.append("</resources>\n").toString());
    // The ids folder is the last -S argument, after every library folder.
    resArgs.add("-S"); resArgs.add(out.resolve("zz-ids").toAbsolutePath().toString());
    // ids of the stripped attrs, from the R.txt of the library that declared the styleable
    List<String> strippedIds = new ArrayList<>();
    // Each entry has the form "Styleable android:attr", and its R.txt index field is
    // Styleable_android_attr. The id is the element of the styleable's int[] at that index, taken
    // from the first library in sorted order whose R.txt has both lines. E.g. an array line
    // listing A, B and an index field ending in 1 give B.
    for (String st : stripped) {
      String[] f = st.split(" ");
      String field = f[0] + "_" + f[1].replace(':', '_');
      String id = null;
      for (Path lib : libs) {
        Path rt = lib.resolve("R.txt");
        if (!Files.isRegularFile(rt)) continue;
        String arr = null; int idx = -1;
        for (String l : Files.readAllLines(rt)) {
          // Only the text between the braces is kept; if a file has several matching lines, the
          // last one wins.
          if (l.startsWith("int[] styleable " + f[0] + " ")) arr = l.substring(l.indexOf('{') + 1, l.indexOf('}'));
          if (l.startsWith("int styleable " + field + " ")) idx = Integer.parseInt(l.substring(l.lastIndexOf(' ') + 1));
        }
        if (arr != null && idx >= 0) { id = arr.split(",")[idx].trim(); break; }
      }
      // If no id is found for a stripped attr, the run stops rather than hand rgen an incomplete
      // list.
      if (id == null) throw new IllegalStateException("no R.txt id for " + st);
      strippedIds.add(f[0] + " " + f[1] + " " + id);
    }
    // Each line has the form "Styleable android:attr id", which is what rgen parses.
    Files.write(out.resolve("stripped-attrs.txt"), strippedIds);
    Properties p = new Properties();
    p.setProperty("aapt.res.args", String.join(" ", resArgs));
    p.setProperty("aapt.extra.packages", String.join(":", pkgs));
    try (Writer w = Files.newBufferedWriter(out.resolve("aapt.properties"))) { p.store(w, "generated by AarRes.java"); }
    // Half the size of the -S list is the number of res folders, the ids folder included.
    System.out.println("AarRes: " + libs.size() + " AARs, " + (resArgs.size() / 2) + " res dirs, " + pkgs.size()
        + " R packages, " + macros.size() + " macros inlined, " + ids.size() + " ids");
  }

  static final Pattern STYLEABLE_NAME = Pattern.compile("<declare-styleable name=\"([^\"]+)\"");

  /**
   * Keeps each android attr reference the framework knows and deletes the rest. Each deleted one
   * is appended to stripped as "Styleable android:attr", in document order; a block without a
   * readable name is recorded under "?".
   */
  static String stripNewAndroidAttrs(String block, Set<String> fw, List<String> stripped) {
    Matcher n = STYLEABLE_NAME.matcher(block);
    String name = n.find() ? n.group(1) : "?";
    return replace(ANDROID_ATTR_REF, block, m -> {
      if (fw.contains(m.group(1))) return m.group(0);
      stripped.add(name + " android:" + m.group(1));
      return "";
    });
  }

  /**
   * After aapt: (1) put the stripped android attrs back into the app R's styleable arrays (ids from R.txt;
   * the runtime framework knows them), shifting the index fields; (2) write slim R classes for every
   * library package whose fields point at the app's R (instead of aapt --extra-packages: 2.4 MB per package).
   */
  static void rgen(Path rDir, String appPkg, Path aarDir, Path strippedFile) throws IOException {
    // For each stripped attr, inserts its id into the styleable's int[], shifts that styleable's
    // index fields at or after the insertion point, and adds the new index field. All edits work
    // on the text of R.java, which is written once after the loop.
    Path appR = rDir.resolve(appPkg.replace('.', '/')).resolve("R.java");
    String r = read(appR);
    for (String l : Files.readAllLines(strippedFile)) {
      String[] f = l.split(" ");
      String st = f[0], field = st + "_" + f[1].replace(':', '_');
      // Integer.decode accepts the 0x form written by the default mode.
      int id = Integer.decode(f[2]);
      Matcher m = Pattern.compile("(public static (?:final )?int\\[\\] " + st + " = \\{)([^}]*)(\\};)").matcher(r);
      if (!m.find()) throw new IllegalStateException("styleable " + st + " not in app R");
      List<Integer> ids = new ArrayList<>();
      for (String v : m.group(2).split(",")) if (!v.isBlank()) ids.add(Integer.decode(v.trim()));
      // The id goes before the first element that is not smaller under unsigned comparison. E.g.
      // app ids 0x7f010000, 0x7f010001 and id 0x01010001 give pos 0: the old fields 0 and 1 become
      // 1 and 2, and the new field is 0.
      int pos = 0;
      while (pos < ids.size() && Integer.compareUnsigned(ids.get(pos), id) < 0) pos++;
      ids.add(pos, id);
      String arr = ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
      r = r.substring(0, m.start()) + m.group(1) + "\n            " + arr + "\n        " + m.group(3) + r.substring(m.end());
      // shift the index fields of this styleable (names from the declaring library's R.txt)
      Set<String> fields = new HashSet<>();
      // Field names come from the third token of every library's R.txt lines starting with int
      // styleable St_.
      try (Stream<Path> s = Files.list(aarDir)) {
        for (Path lib : s.collect(Collectors.toList())) {
          Path rt = lib.resolve("R.txt");
          if (Files.isRegularFile(rt)) for (String x : Files.readAllLines(rt))
            if (x.startsWith("int styleable " + st + "_")) fields.add(x.split(" ")[2]);
        }
      }
      for (String fl : fields) {
        // Only the first declaration of each field in the app R is checked, and it is raised by
        // one only if its index is at or after pos.
        Matcher fm = Pattern.compile("(public static (?:final )?int " + fl + " = )(\\d+);").matcher(r);
        if (fm.find() && Integer.parseInt(fm.group(2)) >= pos)
          r = r.substring(0, fm.start()) + fm.group(1) + (Integer.parseInt(fm.group(2)) + 1) + ";" + r.substring(fm.end());
      }
      // The new field is placed on the line after the styleable class header, so that header must
      // be present in the app R.
      int cls = r.indexOf("public static final class styleable {");
      int ins = r.indexOf('\n', cls) + 1;
      r = r.substring(0, ins) + "        public static final int " + field + " = " + pos + ";\n" + r.substring(ins);
    }
    Files.writeString(appR, r);
    // which (type, name) exist in the app R
    Set<String> have = new HashSet<>();
    // have collects "type.name" for every field of the patched app R. A class header line sets the
    // current type, and each field line after it is recorded under that type.
    String type = null;
    Pattern clsP = Pattern.compile("public static final class (\\w+) \\{"), fldP = Pattern.compile("public static (?:final )?int(?:\\[\\])? (\\w+) ?=");
    for (String l : r.split("\n")) {
      Matcher c = clsP.matcher(l); if (c.find()) { type = c.group(1); continue; }
      Matcher fm = fldP.matcher(l); if (fm.find() && type != null) have.add(type + "." + fm.group(1));
    }
    int written = 0, missing = 0;
    List<String> missingList = new ArrayList<>();
    try (Stream<Path> s = Files.list(aarDir)) {
      for (Path lib : s.sorted().collect(Collectors.toList())) {
        Path rt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
        // Uses the same library filter as the default mode's package list, and skips the app's own
        // package.
        if (!Files.isRegularFile(rt) || Files.size(rt) == 0 || !Files.isRegularFile(man)) continue;
        Matcher pm = PKG.matcher(read(man));
        if (!pm.find() || pm.group(1).equals(appPkg)) continue;
        String pkg = pm.group(1);
        // The TreeMap keeps the nested classes in type-name order.
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String l : Files.readAllLines(rt)) {
          String[] f = l.split(" ");
          if (f.length < 3) continue;
          String t = f[1], n = f[2];
          // An R.txt line is kind, type, name, value, and the field keeps the kind (int or int[]).
          // E.g. int string title 0x7f... becomes public static int title =
          // <appPkg>.R.string.title; when the app R has that field, and 0 or new int[0] otherwise.
          StringBuilder tb = byType.computeIfAbsent(t, k -> new StringBuilder()).append("    public static ").append(f[0]).append(' ').append(n);
          if (have.contains(t + "." + n)) tb.append(" = ").append(appPkg).append(".R.").append(t).append('.').append(n).append(";\n");
          else { // only in dropped -v30+ folders, or a stale entry of a dependency's R.txt: keep the field, id 0
            missing++; missingList.add(pkg + " " + t + "." + n);
            tb.append(f[0].equals("int[]") ? " = new int[0];\n" : " = 0;\n");
          }
        }
        StringBuilder b = new StringBuilder("/* generated by AarRes.java from R.txt */\npackage " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet())
          b.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        Path dst = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(dst.getParent());
        Files.writeString(dst, b.append("}\n").toString());
        written++;
      }
    }
    // The file is written beside stripped-attrs.txt, with one "package type.name" per line.
    Files.write(strippedFile.resolveSibling("missing-r-fields.txt"), missingList);
    System.out.println("AarRes: patched " + appR + ", wrote " + written + " library R classes; " + missing
        + " R.txt fields not linked (set to 0, see missing-r-fields.txt)");
  }

  /** The code imports R from several packages: each gets an R whose classes extend the app R's (one set of ids). */
  static void alias(Path rDir, String appPkg, String[] pkgs) throws IOException {
    // Removes final from the app R's nested classes so that each alias package's R can declare
    // classes extending them. Their static fields are then reachable through the alias names,
    // sharing one set of ids.
    Path appR = rDir.resolve(appPkg.replace('.', '/')).resolve("R.java");
    String r = read(appR).replace("public static final class ", "public static class ");
    Files.writeString(appR, r);
    List<String> types = new ArrayList<>();
    Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
    while (m.find()) types.add(m.group(1));
    for (String pkg : pkgs) {
      StringBuilder b = new StringBuilder("/* generated by AarRes.java: the app's resources under " + pkg + " */\npackage " + pkg + ";\n\npublic final class R {\n");
      for (String t : types) b.append("  public static final class ").append(t).append(" extends ").append(appPkg).append(".R.").append(t).append(" {}\n");
      Path dst = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(dst.getParent());
      Files.writeString(dst, b.append("}\n").toString());
    }
  }

  /**
   * Keeps the first attr line for each name in a styleable block, drops later ones, and keeps
   * every other line. Splitting with limit -1 keeps trailing empty pieces, so rejoining with '\n'
   * and removing the final extra '\n' restores the block's original line breaks.
   */
  static String dedupeAttrs(String block) {
    Set<String> seen = new HashSet<>();
    StringBuilder b = new StringBuilder();
    for (String line : block.split("\n", -1)) {
      Matcher m = ATTR_LINE.matcher(line);
      if (m.find() && !seen.add(m.group(1))) continue;
      b.append(line).append('\n');
    }
    return b.substring(0, b.length() - 1);
  }

  static String replace(Pattern p, String s, java.util.function.Function<MatchResult, String> f) {
    // quoteReplacement makes $ and \ in the returned text literal, so macro values and kept
    // matches go in unchanged rather than being read as group references.
    return p.matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
  }

  /** Maven's dependency plugin has no 'aar' unarchiver: unzip each copied AAR into its own folder. */
  static void unpack(Path aars, Path out) throws IOException {
    // The output folder is cleared first, so libraries from an earlier run do not linger.
    deleteTree(out);
    List<Path> files;
    try (Stream<Path> s = Files.list(aars)) { files = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path f : files) {
      Path dst = out.resolve(f.getFileName().toString().replaceAll("\\.aar$", ""));
      try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(Files.newInputStream(f))) {
        for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
          String n = e.getName();
          if (e.isDirectory() || !(n.equals("classes.jar") || n.equals("R.txt") || n.equals("AndroidManifest.xml") || n.startsWith("res/"))) continue;
          Path t = dst.resolve(n).normalize();
          // An entry whose normalized path leaves the library folder, e.g. res/../../x, stops the
          // unpack with an IOException.
          if (!t.startsWith(dst)) throw new IOException("bad entry " + n);
          Files.createDirectories(t.getParent());
          Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    System.out.println("AarRes: unpacked " + files.size() + " AARs into " + out);
  }

  static Set<String> frameworkAttrs(String aapt, String fw) throws Exception {
    // Error output is merged into standard output and all of it is read before waitFor, so the
    // process never waits on a full pipe.
    Process pr = new ProcessBuilder(aapt, "dump", "resources", fw).redirectErrorStream(true).start();
    Set<String> r = new HashSet<>();
    Pattern p = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)");
    try (BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
      for (String l; (l = br.readLine()) != null; ) { Matcher m = p.matcher(l); if (m.find()) r.add(m.group(1)); }
    }
    // A nonzero exit or an empty attr set counts as failure.
    if (pr.waitFor() != 0 || r.isEmpty()) throw new IllegalStateException("aapt dump of " + fw + " failed");
    return r;
  }

  static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

  static void deleteTree(Path p) throws IOException {
    // A missing path does nothing; reverse path order deletes each child before its parent folder.
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }
}
