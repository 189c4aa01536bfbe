/*
 * Checks that CacheInstaller.ensureInstalled fills a target directory from the first listed source
 * that passes its completeness check. It returns that source when it copied, returns null when the
 * target needed nothing, and throws IOException when no source will do. The cache helper builds
 * source trees under the JUnit temporary directory: every REQUIRED file, one anim/1.dat and an
 * optional STAMP line. write and read move UTF-8 text. Tests cover skipping incomplete sources,
 * finishing an interrupted copy, refreshing driven by the stamp, and refusal.
 */
package com.alnenex.client.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheInstallerTest {

    /**
     * JUnit gives each test a fresh directory, and every source and target lives under it, so
     * tests share no files.
     */
    @TempDir
    File tmp;

    /** A complete cache: every required file holding {@code text}, one anim file, and the stamp if given. */
    private File cache(String name, String stamp, String text) throws IOException {
        File dir = new File(tmp, name);
        // Each required file holds the same text, so a later read shows which source a target was
        // filled from.
        for (String f : CacheInstaller.REQUIRED) {
            write(new File(dir, f), text);
        }
        // One .dat file under anim; refusesWhenNoSourceIsComplete shows a source without one is
        // not complete.
        write(new File(dir, "anim/1.dat"), text);
        if (stamp != null) {
            write(new File(dir, CacheInstaller.STAMP), stamp + "\n");
        }
        return dir;
    }

    private static void write(File f, String text) throws IOException {
        // Creates parent directories so nested names such as anim/1.dat can be written; the result
        // is ignored because the directory may already exist.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void installsFromTheFirstCompleteSource() throws IOException {
        File partial = cache("partial", null, "P");
        // With Images.dat gone this source is incomplete and must be passed over.
        new File(partial, "Images.dat").delete();
        File first = cache("first", null, "A");
        write(new File(first, "Music.dat"), "M");
        write(new File(first, "anim/notes.txt"), "N");
        File second = cache("second", null, "B");
        File target = new File(tmp, "home/.alnenex/cache");

        // A null entry and a missing directory are skipped without error, partial fails the check,
        // and first wins, so second is never used.
        assertSame(first, CacheInstaller.ensureInstalled(target,
                Arrays.asList(null, new File(tmp, "none"), partial, first, second)));

        assertTrue(CacheInstaller.isComplete(target));
        for (String f : CacheInstaller.REQUIRED) {
            assertEquals("A", read(target, f), f);
        }
        assertEquals("M", read(target, "Music.dat"));
        assertEquals(Collections.singletonList("1.dat"), Arrays.asList(new File(target, "anim").list()));
        // The target is now complete and neither side has a stamp, so nothing is copied and null
        // comes back.
        assertNull(CacheInstaller.ensureInstalled(target, Arrays.asList(second)));
    }

    @Test
    void resumesAnInterruptedCopy() throws IOException {
        File source = cache("bundled", null, "new");
        File target = new File(tmp, "cache");
        // Leftovers of an interrupted copy: a non-empty file that must survive, an empty file that
        // must be replaced, and a .part file that must give way to the whole Images.dat.
        write(new File(target, "main_file_cache.dat"), "kept");
        write(new File(target, "pali_cache.idx"), "");
        write(new File(target, "Images.dat.part"), "ne");

        assertSame(source, CacheInstaller.ensureInstalled(target, Arrays.asList(source)));

        assertEquals("kept", read(target, "main_file_cache.dat"));
        assertEquals("new", read(target, "pali_cache.idx"));
        assertEquals("new", read(target, "Images.dat"));
        assertFalse(new File(target, "Images.dat.part").exists());
        assertTrue(CacheInstaller.isComplete(target));
    }

    @Test
    void refreshesOnlyWhenTheSourceStampDiffersOrTheTargetHasNone() throws IOException {
        // The target is stamped build-1; an unstamped source and a source with the same stamp both
        // leave it untouched.
        File target = cache("cache", "build-1", "old");
        File unstamped = cache("unstamped", null, "other");
        assertNull(CacheInstaller.ensureInstalled(target, Arrays.asList(unstamped)));
        assertNull(CacheInstaller.ensureInstalled(target, Arrays.asList(cache("same", "build-1", "other"))));
        assertEquals("old", read(target, "Images.dat"));

        File source = cache("bundled", "build-2", "new");
        assertSame(source, CacheInstaller.ensureInstalled(target, Arrays.asList(source)));
        for (String f : CacheInstaller.REQUIRED) {
            assertEquals("new", read(target, f), f);
        }
        assertEquals("build-2", CacheInstaller.readStamp(target));
        assertNull(CacheInstaller.ensureInstalled(target, Arrays.asList(source)));

        // bare is complete but unstamped, so a stamped source still replaces its contents.
        File bare = cache("bare", null, "old");
        assertSame(source, CacheInstaller.ensureInstalled(bare, Arrays.asList(source)));
        assertEquals("new", read(bare, "Images.dat"));
    }

    @Test
    void refusesWhenNoSourceIsComplete() throws IOException {
        // Each of these sources is incomplete: one lacks the anim .dat and one has an empty
        // titlebox.png. The target itself is also listed and holds only Images.dat.
        File noAnim = cache("no-anim", null, "x");
        new File(noAnim, "anim/1.dat").delete();
        File emptyFile = cache("empty-file", null, "x");
        write(new File(emptyFile, "titlebox.png"), "");
        File target = new File(tmp, "cache");
        write(new File(target, "Images.dat"), "x");

        assertThrows(IOException.class, () -> CacheInstaller.ensureInstalled(target,
                Arrays.asList(noAnim, emptyFile, new File(tmp, "none"), target)));
        // A refused install leaves the target incomplete rather than half marked as done.
        assertFalse(CacheInstaller.isComplete(target));

        File notDat = cache("not-dat", null, "x");
        // Renaming the only anim file to .txt leaves anim with no .dat file, which is enough to
        // refuse.
        new File(notDat, "anim/1.dat").renameTo(new File(notDat, "anim/1.txt"));
        assertThrows(IOException.class, () -> CacheInstaller.ensureInstalled(target, Arrays.asList(notDat)));
        assertFalse(CacheInstaller.isComplete(target));
    }
}
