package com.alnenex.client.platform;

public interface AudioPlayer
{
	/**
	 * Format codes for startMusic, passed as its format argument.
	 */
	int MIDI = 1;
	int MP3 = 2;

	/**
	 * A player that does nothing, for a run without audio output.
	 */
	AudioPlayer SILENT = new AudioPlayer()
		{
			// Reports every file as unplayable, which matches isMusicPlaying always answering
			// false here.
			public boolean startMusic(byte[] data, int format, boolean looping, float volume)
			{
				return false;
			}

			public void setMusicVolume(float volume)
			{
			}

			public void stopMusic()
			{
			}

			public boolean isMusicPlaying()
			{
				return false;
			}

			public void playSound(byte[] pcm, int offset, int length, int sampleRate, float volume)
			{
			}

			public void setPaused(boolean paused)
			{
			}

			public void release()
			{
			}
		};

	/**
	 * Start music from a complete file in memory.
	 *
	 * @param format MIDI or MP3
	 * @return false if this file could not be played
	 */
	boolean startMusic(byte[] data, int format, boolean looping, float volume);

	void setMusicVolume(float volume);

	void stopMusic();

	boolean isMusicPlaying();

	/**
	 * Play one PCM effect once.
	 */
	void playSound(byte[] pcm, int offset, int length, int sampleRate, float volume);

	/**
	 * Silence (or restore) all playback.
	 */
	void setPaused(boolean paused);

	/**
	 * The silent player holds nothing, so its release does nothing.
	 */
	void release();
}
