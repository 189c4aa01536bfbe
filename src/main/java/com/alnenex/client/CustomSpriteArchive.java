/*
 * Opens Images.dat in the cache directory as a zip and parses its Images.data entry: a version
 * int, a count, that many name and size pairs, and then each file's bytes in the same order. get
 * keeps one parsed archive and reads again only when signlink.cachedir() yields a different path.
 * lookup first tries a case-insensitive match, then a match on normalised names, and finally falls
 * back to the last entry.
 */
package com.alnenex.client;

import com.alnenex.client.sign.signlink;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The content's own sprites, read from {@code Images.dat} in the cache
 * directory.
 */
final class CustomSpriteArchive
{

	/**
	 * Guarded because get is synchronized; if read throws, both fields keep their previous values.
	 */
	private static CustomSpriteArchive cached;
	private static String cachedPath;

	final int version;
	final String[] names;
	final byte[][] files;

	private CustomSpriteArchive(final int version, final String[] names,
			final byte[][] files)
	{
		this.version = version;
		this.names = names;
		this.files = files;
	}

	/**
	 * Read the archive once per cache directory.
	 */
	static synchronized CustomSpriteArchive get() throws IOException
	{
		final String path = signlink.cachedir() + "Images.dat";

		// A failed read throws before either field is assigned, so the next call tries the same
		// path again.
		if (cached == null || !path.equals(cachedPath))
		{
			cached = read(new File(path));
			cachedPath = path;
		}

		return cached;
	}

	static CustomSpriteArchive read(final File file) throws IOException
	{
		final ZipFile zip = new ZipFile(file);
		try
		{
			final ZipEntry entry = zip.getEntry("Images.data");

			if (entry == null)
			{
				throw new IOException("Images.data missing in " + file);
			}

			final DataInputStream in = new DataInputStream(zip.getInputStream(entry));
			try
			{
				final int version = in.readInt();
				final int count = in.readInt();

				// Checks the count before the arrays are allocated, so a corrupt header cannot
				// request a huge allocation.
				if (count < 0 || count > 100_000)
				{
					throw new IOException("bad sprite count " + count);
				}

				final String[] names = new String[count];
				final long[] sizes = new long[count];

				for (int i = 0; i < count; i++)
				{
					names[i] = in.readUTF();
					sizes[i] = in.readLong();
				}

				final byte[][] files = new byte[count][];

				for (int i = 0; i < count; i++)
				{
					// Sizes are checked one at a time, just before each read; the 64 MiB cap keeps
					// the int cast exact.
					if (sizes[i] < 0 || sizes[i] > 64L * 1024 * 1024)
					{
						throw new IOException("bad sprite size " + sizes[i] + " for " + names[i]);
					}

					files[i] = new byte[(int) sizes[i]];
					// readFully throws EOFException if the stream ends before the declared size.
					in.readFully(files[i]);
				}

				return new CustomSpriteArchive(version, names, files);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			zip.close();
		}
	}

	/**
	 * A missing name is answered with the last entry and a warning in the log.
	 */
	byte[] lookup(final String key)
	{
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equalsIgnoreCase(key))
			{
				return files[i];
			}
		}

		// Example: "Hit_Mark_3" and "hitmark_3" both normalise to "hitmark_3", so this second pass
		// matches them.
		final String wanted = normalise(key);

		for (int i = 0; i < names.length; i++)
		{
			if (normalise(names[i]).equals(wanted))
			{
				return files[i];
			}
		}

		// An empty archive has no last entry to fall back on, so the lookup yields null.
		if (files.length == 0)
		{
			return null;
		}

		System.err.println("[sprites] '" + key + "' is not in Images.dat; using"
				+ " the last entry '" + names[names.length - 1] + "' as the 2011"
				+ " client did");
		return files[files.length - 1];
	}

	/**
	 * Lower-cases the name and drops underscores and spaces before its last
	 * underscore; the part from the last underscore on is kept, lower-cased.
	 */
	static String normalise(final String name)
	{
		// Without an underscore the whole name is the base; "Spec Bar", for example, becomes
		// "specbar".
		final int cut = name.lastIndexOf('_');
		String base = cut >= 0 ? name.substring(0, cut) : name;
		final String suffix = cut >= 0 ? name.substring(cut) : "";
		final StringBuilder sb = new StringBuilder(base.length());
		for (int i = 0; i < base.length(); i++)
		{
			final char c = base.charAt(i);
			if (c != '_' && c != ' ')
			{
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.append(suffix.toLowerCase()).toString();
	}
}
