package com.alnenex.client.desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Copies the game cache from a source `cache` folder into the user's cache
 * directory, and refreshes it when the source carries a different build stamp.
 *
 * <p>The files a usable cache must hold:
 * <pre>
 * main_file_cache.dat, main_file_cache.idx0 .. idx4
 * pali_cache.dat, pali_cache.idx
 * Images.dat
 * titlebox.png, MiscGraphics_2/3.png, SteelBorder2_0/1.png
 * anim/*.dat                       at least one animation file
 * </pre>
 * {@link #REQUIRED} is the checkable minimum, so an interrupted copy is
 * detected and finished rather than trusted.
 *
 * <p>Windows keeps the cache under APPDATA; other systems keep it under the
 * user's home.
 */
final class CacheInstaller {

    /** The files a usable cache must have, each non-empty. */
    static final String[] REQUIRED = {
            "main_file_cache.dat",
            "main_file_cache.idx0", "main_file_cache.idx1", "main_file_cache.idx2",
            "main_file_cache.idx3", "main_file_cache.idx4",
            "pali_cache.dat", "pali_cache.idx",
            "Images.dat",
            "titlebox.png", "MiscGraphics_2.png", "MiscGraphics_3.png",
            "SteelBorder2_0.png", "SteelBorder2_1.png"
    };

    /** Optional: music. Copied when present, but its absence does not block play. */
    static final String[] OPTIONAL = { "Music.dat" };

    /**
     * Any entry in this folder satisfies isComplete, but only names ending in .dat are copied into
     * it.
     */
    static final String ANIM_DIR = "anim";
    /** The older fixed Windows cache location. */
    static final File LEGACY_DIR = new File("C:/AlneNex");

    /** The build stamp at the root of a cache folder. Its content is opaque to
        the client; it only tells whether the bundled copy differs from the
        installed one. */
    static final String STAMP = "cache.stamp";

    private CacheInstaller() {}

    /**
     * An unset os.name becomes empty and takes the non-Windows branch; an unset user.home becomes
     * the working directory.
     */
    static File defaultCacheDir() {
        return defaultCacheDir(System.getProperty("os.name", ""),
                System.getenv("APPDATA"), System.getProperty("user.home", "."));
    }

    /**
     * The platform default: per-user application data on Windows (falling back
     * to home/AppData/Roaming without APPDATA), home/.alnenex elsewhere.
     */
    static File defaultCacheDir(String osName, String appData, String home) {
        if (osName.toLowerCase(Locale.ROOT).contains("win")) {
            File base = appData != null && !appData.isEmpty()
                    ? new File(appData) : new File(home, "AppData/Roaming");
            return new File(new File(base, "AlneNex"), "cache");
        }
        return new File(new File(home, ".alnenex"), "cache");
    }

    /**
     * True when {@code dir} holds every required file, non-empty, and at least
     * one entry under anim/.
     */
    static boolean isComplete(File dir) {
        if (dir == null || !dir.isDirectory()) return false;
        for (String name : REQUIRED) {
            File f = new File(dir, name);
            // A zero-length file counts as missing, as a truncated copy would.
            if (!f.isFile() || f.length() == 0) return false;
        }
        File anim = new File(dir, ANIM_DIR);
        // list() is null when anim is not a directory or cannot be read, and an empty folder also
        // fails.
        String[] dats = anim.list();
        return dats != null && dats.length > 0;
    }

    /**
     * Brings {@code target} up to date with the first complete source folder.
     * Nothing happens when {@link #isComplete} already holds and the stamp is
     * unchanged. Without a stamp change, files already present and non-empty
     * are left untouched; on a stamp change every file is copied again.
     *
     * @return the folder copied from, or null when nothing needed to change
     * @throws IOException when the target is incomplete and no source exists,
     *         or the copy cannot be completed
     */
    static File ensureInstalled(File target, List<File> sources) throws IOException {
        File source = null;
        // Sources are tried in list order and the first complete one wins. Null entries and any
        // entry resolving to the target itself are skipped, so the cache is never copied onto
        // itself.
        for (File candidate : sources) {
            if (candidate != null && isComplete(candidate)
                    && !sameFile(candidate, target)) {
                source = candidate;
                break;
            }
        }

        String bundledStamp = source == null ? null : readStamp(source);
        // A source without a stamp never forces a refresh; a stamped source
        // refreshes a target whose stamp differs or is missing.
        boolean refresh = bundledStamp != null && !bundledStamp.equals(readStamp(target));

        if (isComplete(target) && !refresh) return null;
        if (source == null) {
            throw new IOException("The game cache in " + target + " is incomplete and no "
                    + "cache folder to copy from was found. Looked in: " + sources + ". "
                    + "Put the 'cache' folder next to AlneNex.jar or set cache.dir.");
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create cache folder " + target);
        }

        List<String> names = new ArrayList<String>();
        for (String n : REQUIRED) names.add(n);
        for (String n : OPTIONAL) {
            if (new File(source, n).isFile()) names.add(n);
        }
        String[] anims = new File(source, ANIM_DIR).list();
        if (anims != null) {
            File animTarget = new File(target, ANIM_DIR);
            // The anim folder must exist first because copy writes its temporary file beside the
            // destination.
            if (!animTarget.isDirectory() && !animTarget.mkdirs()) {
                throw new IOException("Cannot create " + animTarget);
            }
            // Only .dat entries, matched case-insensitively, are copied; other files in anim stay
            // behind.
            for (String a : anims) {
                if (a.toLowerCase(Locale.ROOT).endsWith(".dat")) names.add(ANIM_DIR + "/" + a);
            }
        }

        // On a refresh, installed files are always overwritten so no stale
        // bytes from the older cache remain.
        boolean update = refresh && readStamp(target) != null;
        int copied = 0;
        for (String name : names) {
            File dst = new File(target, name);
            // Without a refresh this skips files an earlier, interrupted run already placed, so
            // the install resumes rather than restarts.
            if (!refresh && dst.isFile() && dst.length() > 0) continue;
            copy(new File(source, name), dst);
            copied++;
        }

        // Checked again because a source anim folder holding no .dat files leaves the target's
        // anim folder empty.
        if (!isComplete(target)) {
            throw new IOException("Cache copy into " + target + " is still incomplete");
        }
        // The stamp is written last, so a refresh interrupted before this point leaves the old
        // stamp and the next start refreshes again.
        if (bundledStamp != null) {
            copy(new File(source, STAMP), new File(target, STAMP));
        }
        System.out.println("[cache] " + (update ? "updated " : "installed ") + copied
                + " file(s) from " + source + " into " + target);
        return source;
    }

    /** The cache's build stamp, trimmed, or null when it has none. */
    static String readStamp(File dir) throws IOException {
        File f = new File(dir, STAMP);
        if (!f.isFile()) return null;
        // At most 1 MiB (1 << 20 bytes) of the stamp is read.
        byte[] b = new byte[(int) Math.min(f.length(), 1 << 20)];
        InputStream in = new FileInputStream(f);
        try {
            // read may return fewer bytes than asked, so reading continues until the buffer is
            // full or the stream ends.
            int off = 0, n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) off += n;
            return new String(b, 0, off, "UTF-8").trim();
        } finally {
            in.close();
        }
    }

    /** Same directory entry, spelled two ways ("cache" against "./cache"). */
    private static boolean sameFile(File a, File b) {
        try {
            // An I/O error while resolving treats the two as different folders.
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(File src, File dst) throws IOException {
        // assembled under a temporary name and renamed into place, so a copy
        // interrupted midway is not mistaken for an installed file
        File tmp = new File(dst.getParentFile(), dst.getName() + ".part");
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // A temporary file shorter than the source is discarded rather than renamed into place.
        if (tmp.length() != src.length()) {
            tmp.delete();
            throw new IOException("Short copy of " + src);
        }
        // The old file is removed first because File.renameTo does not replace an existing
        // destination on every platform.
        if (dst.exists() && !dst.delete()) {
            tmp.delete();
            throw new IOException("Cannot replace " + dst);
        }
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            throw new IOException("Cannot rename " + tmp + " to " + dst);
        }
    }
}
