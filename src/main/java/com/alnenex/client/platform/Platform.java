package com.alnenex.client.platform;

import java.io.File;

/**
 * The host platform. Everything that differs between hosts goes through here;
 * a launcher installs one before the game starts.
 */
public abstract class Platform
{
	/**
	 * volatile, so a platform installed on one thread is seen by game threads without locking.
	 */
	private static volatile Platform current;

	/**
	 * Null is refused, so once set, current never goes back to null; a later install replaces the
	 * earlier one.
	 */
	public static void install(Platform platform)
	{
		if (platform == null)
			throw new IllegalArgumentException("platform");

		current = platform;
	}

	public static Platform get()
	{
		// Read once into a local so the null check and the return see the same platform.
		Platform p = current;
		if (p == null)
			throw new IllegalStateException("No Platform installed: start the game through a launcher");

		return p;
	}

	public static boolean isInstalled()
	{
		return current != null;
	}

	/**
	 * Where the game keeps its cache files.
	 */
	public abstract File cacheDirectory();

	/**
	 * The decoder for encoded images.
	 */
	public abstract ImageDecoder imageDecoder();

	/**
	 * The player the engine plays its music and sound through; silent by default.
	 */
	public AudioPlayer audio()
	{
		return AudioPlayer.SILENT;
	}

	/**
	 * Turn a requested thread priority into one the platform will use.
	 * By default the requested value is kept.
	 */
	public int threadPriority(int requested)
	{
		return requested;
	}

	/**
	 * Close the game. Does nothing by default.
	 */
	public void exit()
	{
	}

	/**
	 * Show or hide the host's on-screen keyboard. Does nothing by default.
	 */
	public void setSoftKeyboard(boolean visible, boolean toggle)
	{
	}

	/**
	 * Open the host's own settings screen. Does nothing by default.
	 */
	public void openSettings()
	{
	}

	/**
	 * Told the result of a quality check: whether quality was lowered, and the
	 * frame rate measured. Does nothing by default.
	 */
	public void qualityChecked(boolean lowered, int fps)
	{
	}
}
