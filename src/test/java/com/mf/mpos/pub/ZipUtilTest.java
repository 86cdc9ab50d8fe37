/*
 * Checks ZipUtil.zipFolder on a directory tree, on a single file and on bad arguments, using
 * JUnit's TemporaryFolder for every path. A helper opens the resulting archive and maps each entry
 * name to its text, so one assertion can cover both the entry names and their content. Empty
 * folders produce no entry, and names are stored relative to the zipped root.
 */
package com.mf.mpos.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A TreeMap keeps the entry names sorted, so the keySet and toString comparisons below do not
     * depend on the order of entries in the archive.
     */
    private static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> out = new TreeMap<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(zf.entries())) {
                out.put(e.getName(), new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    @Test
    public void zipsATreeWithNamesRelativeToItsRoot() throws Exception {
        File src = tmp.newFolder("logs");
        Files.write(new File(src, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        File sub = new File(src, "sub");
        sub.mkdirs();
        new File(src, "empty").mkdirs();
        // 2500 identical bytes check that the whole content of a file of some size arrives intact,
        // not just a short string.
        byte[] big = new byte[2500];
        java.util.Arrays.fill(big, (byte) 'x');
        Files.write(new File(sub, "b.txt").toPath(), big);
        File out = new File(tmp.getRoot(), "out");

        ZipUtil.zipFolder(src.getPath(), out.getPath(), "logs.zip");

        Map<String, String> got = entries(new File(out, "logs.zip"));
        // Only the two files appear, so the empty folder adds no entry and the name of the root
        // folder is left out of the paths.
        assertEquals("[a.txt, sub/b.txt]", got.keySet().toString());
        assertEquals("first", got.get("a.txt"));
        assertEquals(new String(big, StandardCharsets.UTF_8), got.get("sub/b.txt"));
    }

    @Test
    public void singleFileIsStoredUnderItsOwnName() throws Exception {
        File f = tmp.newFile("log.txt");
        Files.write(f.toPath(), "one".getBytes(StandardCharsets.UTF_8));

        // The output folder z does not exist yet, so zipFolder must create it before writing the
        // archive.
        ZipUtil.zipFolder(f.getPath(), tmp.getRoot().getPath() + "/z", "one.zip");

        assertEquals("{log.txt=one}", entries(new File(tmp.getRoot(), "z/one.zip")).toString());
    }

    @Test
    public void refusesBlankArgumentsAndAnArchiveInsideTheTree() throws Exception {
        File src = tmp.newFolder("src");
        assertThrows(Exception.class, () -> ZipUtil.zipFolder("", tmp.getRoot().getPath(), "x.zip"));
        // The output folder lies inside the source tree, which zipFolder refuses.
        assertThrows(Exception.class, () -> ZipUtil.zipFolder(src.getPath(), src.getPath() + "/in", "x.zip"));
        // The refusal must come before the output folder is created, because the folder must not
        // exist afterwards.
        assertFalse(new File(src, "in").exists());
    }
}
