package com.alnenex.client;

/**
 * A byte buffer read and written big-endian from currentOffset: incoming packets, cache files,
 * and the outgoing packets that createFrame starts.
 */
public final class Stream
{
	public Stream(byte[] buffer)
	{
		this.buffer = buffer;
		currentOffset = 0;
	}

	/**
	 * Starts an outgoing packet: the opcode, then room for its 2-byte length, which endFrame
	 * fills in; a packet ends where the next one starts.
	 */
	public void createFrame(int opcode)
	{
		endFrame();
		frameStart = currentOffset;
		buffer[currentOffset++] = (byte)opcode;
		currentOffset += 2;
	}

	/**
	 * Writes the open packet's payload length into its header.
	 */
	public void endFrame()
	{
		if (frameStart < 0)
			return;
		int length = currentOffset - frameStart - 3;
		buffer[frameStart + 1] = (byte)(length >> 8);
		buffer[frameStart + 2] = (byte)length;
		frameStart = -1;
	}

	public void writeByte(int i)
	{
		buffer[currentOffset++] = (byte)i;
	}

	public void writeWord(int i)
	{
		buffer[currentOffset++] = (byte)(i >> 8);
		buffer[currentOffset++] = (byte)i;
	}

	public void writeDWord(int i)
	{
		writeWord(i >> 16);
		writeWord(i);
	}

	public void writeQWord(long l)
	{
		writeDWord((int)(l >> 32));
		writeDWord((int)l);
	}

	public void writeString(String s)
	{
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		System.arraycopy(b, 0, buffer, currentOffset, b.length);
		currentOffset += b.length;
		buffer[currentOffset++] = 10;
	}

	public int readUnsignedByte()
	{
		return buffer[currentOffset++] & 0xff;
	}

	public int readUnsignedWord()
	{
		currentOffset += 2;
		return ((buffer[currentOffset - 2] & 0xff) << 8) + (buffer[currentOffset - 1] & 0xff);
	}

	public int readSignedWord()
	{
		return (short)readUnsignedWord();
	}

	public int readDWord()
	{
		return (readUnsignedWord() << 16) + readUnsignedWord();
	}

	/**
	 * A string ended by a newline (10).
	 */
	public String readString()
	{
		int start = currentOffset;
		while (buffer[currentOffset++] != 10)
			;
		return new String(buffer, start, currentOffset - start - 1,
			java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public void readBytes(int len, int off, byte[] dest)
	{
		System.arraycopy(buffer, currentOffset, dest, off, len);
		currentOffset += len;
	}

	public byte[] buffer;
	public int currentOffset;
	private int frameStart = -1;
}
