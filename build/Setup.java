/*
 * Build step run by Maven (exec-maven-plugin, generate-sources): puts the AndroidX AARs on the class
 * path and makes the Android resources that Robolectric reads. It unzips each AAR's classes.jar and
 * libs/*.jar into target/classes (test-only AARs into target/test-classes), runs Debian's aapt over the
 * app's res and every AAR's res against framework-res.apk, compiles the library R classes aapt writes
 * (not the app's committed R), pins the committed R ids with a generated public.xml and writes
 * Robolectric's test_config.properties.
 *
 * Usage: java build/Setup.java <project dir> <build dir>
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class Setup {
    /**
     * App package: aapt's generated R.java for it is deleted after aapt runs, its ids come from
     * the committed R.java through public.xml, and it goes into test_config.properties as
     * android_custom_package.
     */
    static final String APP_PACKAGE = "com.welvavo.printingagent";
    /**
     * Passed to aapt with -I, so android: references resolve against this APK and are not packaged
     * into the app's resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        // aars-test.txt lists every AAR, main ones included. Membership in aars-main.txt only
        // decides whether an AAR's jars go to classes or test-classes.
        List<String> mainAars = readList(target.resolve("aars-main.txt"));
        List<String> allAars = readList(target.resolve("aars-test.txt"));
        Path stamp = target.resolve("android-setup.stamp");
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path appRes = project.resolve("src/main/res");
        // Setup is skipped when the stamp's time is strictly later than every file and directory
        // under src/main/res and the manifest. Only those paths are compared.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() > newest(appRes, manifest)) return;

        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (String aar : allAars) {
            Path dir = target.resolve("aars").resolve(Paths.get(aar).getFileName().toString());
            unzip(Paths.get(aar), dir);
            Path out = mainAars.contains(aar) ? classes : testClasses;
            for (Path jar : jars(dir)) unzip(jar, out);
            Path res = dir.resolve("res");
            // An empty or absent res directory adds no -S and no package, so that AAR gets no R
            // class.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                rewriteResources(res);
                resDirs.add(res);
                // Takes the first package="..." in the AAR's manifest. An AAR whose manifest has
                // none still adds its res but gets no R class.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        packages.remove(APP_PACKAGE);
        packages.remove("androidx.fragment"); // committed R

        Path publicRes = target.resolve("res-public");
        writePublicXml(project.resolve("src/main/java/com/welvavo/printingagent/R.java"), appRes, publicRes);

        Path gen = target.resolve("generated-r");
        // Cleared each run, so R sources left over from packages that are no longer listed are not
        // compiled again.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // aapt takes the first match across -S directories from left to right. The order is
        // public.xml's directory, then app res, then library res in list order, so app resources
        // win over library resources with the same name. --auto-add-overlay lets later directories
        // add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", publicRes.toString(), "-S", appRes.toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        // -m makes package directories under generated-r. --non-constant-id writes non-final R
        // fields. --extra-packages joins the library packages with ':' and gets one R class each.
        cmd.addAll(List.of("-F", apk.toString(), "-m", "-J", gen.toString(), "--non-constant-id",
                "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit throws before the stamp is written, so the next build runs setup again.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // aapt is expected to write the app's R under APP_PACKAGE's path. Files.delete throws if
        // it isn't there, which stops the build.
        Files.delete(gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"));
        List<String> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        Files.createDirectories(classes);
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javac.addAll(sources);
        // The library R classes land in target/classes beside the unzipped AAR classes. A non-zero
        // result from javac aborts the build, again before the stamp is written.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of R classes failed");
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths keep the file valid whatever the test run's working directory is.
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // Written only after every step above succeeded.
        Files.writeString(stamp, "");
    }

    static List<String> readList(Path file) throws IOException {
        // Splits on the platform path separator (':' or ';'). For example, "a.aar:b.aar" gives
        // [a.aar, b.aar]. A blank file gives an empty list instead of [""].
        String text = Files.readString(file).trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    /**
     * Returns the latest modification time in milliseconds of any file or directory under the
     * given paths. A plain file counts itself, a missing path throws, and no paths gives 0.
     */
    static long newest(Path... paths) throws IOException {
        long newest = 0;
        for (Path path : paths) {
            try (Stream<Path> s = Files.walk(path)) {
                for (Path f : (Iterable<Path>) s::iterator) newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return newest;
    }

    static List<Path> jars(Path aarDir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
        }
        return jars;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir) || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parents are created for each file, since archives need not list directory
                // entries first.
                Files.createDirectories(out.getParent());
                // Copies only the current entry; the ZipInputStream stays open for the next
                // getNextEntry.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt 1 reads neither `<id name=".."/>` nor android:lStar (API 31, newer than framework-res.apk). */
    static void rewriteResources(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(f);
                // For example, `<id name="x"/>` becomes `<item type="id" name="x"/>`. Both the
                // `<attr name="android:lStar"/>` declarations and every android:lStar="..."
                // attribute are removed, along with their leading whitespace.
                String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                        .replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
                // Unchanged files are not rewritten.
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    /** Keeps the ids of the committed R.java for the app resources that exist. */
    static void writePublicXml(Path rJava, Path appRes, Path publicRes) throws IOException {
        Set<String> existing = new HashSet<>();
        try (Stream<Path> s = Files.walk(appRes)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // Type is the directory name up to its first '-', and the name is cut at the first
                // dot. For example, drawable-hdpi/ic.9.png gives "drawable/ic".
                String type = f.getParent().getFileName().toString().split("-")[0];
                String name = f.getFileName().toString().replaceAll("\\..*$", "");
                if (!type.equals("values")) { existing.add(type + "/" + name); continue; }
                // In values files only these six kinds are collected. Dots become underscores to
                // match R field names: style "Theme.App" becomes "style/Theme_App".
                Matcher m = Pattern.compile("<(string|color|dimen|style|bool|integer)\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
                while (m.find()) existing.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each id belongs to the nearest "static final class" line above it. Lines before any
        // class have type null and never match.
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher cls = Pattern.compile("static final class (\\w+)").matcher(line);
            if (cls.find()) type = cls.group(1);
            // Matches only the exact form `static int name=digits;`, with no spaces around '=' and
            // no final.
            Matcher id = Pattern.compile("static int (\\w+)=(\\d+);").matcher(line);
            if (id.find() && existing.contains(type + "/" + id.group(1))) {
                // Style fields go back to dotted names: Theme_App becomes Theme.App.
                String name = type.equals("style") ? id.group(1).replace('_', '.') : id.group(1);
                // The id is written as 8 hex digits, for example 2131034112 becomes 0x7f050000.
                xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, Long.parseLong(id.group(2))));
            }
        }
        Path values = publicRes.resolve("values");
        Files.createDirectories(values);
        // This directory is given to aapt as the first -S.
        Files.writeString(values.resolve("public.xml"), xml.append("</resources>\n").toString());
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parents, so each directory is empty
            // when its turn comes.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
