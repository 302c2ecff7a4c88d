package com.cyritro.gattoip;

import java.util.Arrays;

/**
 * Growable byte buffer for partly received packets and frames.
 */
public final class P_ByteBuffer
{
	private byte[] m_data;
	private int m_length;

	public P_ByteBuffer()
	{
		this(64);
	}

	public P_ByteBuffer(int capacity)
	{
		m_data = new byte[Math.max(capacity, 1)];
	}

	public P_ByteBuffer(byte[] initialContent)
	{
		this(initialContent.length);
		append(initialContent);
	}

	public void append(byte[] bytes)
	{
		if (bytes == null)
			return;
		if (m_length + bytes.length > m_data.length)
			m_data = Arrays.copyOf(m_data, Math.max(m_data.length * 2, m_length + bytes.length));
		System.arraycopy(bytes, 0, m_data, m_length, bytes.length);
		m_length += bytes.length;
	}

	/**
	 * Appends the first count bytes of bytes.
	 */
	public void append(byte[] bytes, int count)
	{
		append(Arrays.copyOf(bytes, count));
	}

	public int length()
	{
		return m_length;
	}

	public byte[] bytes()
	{
		return Arrays.copyOf(m_data, m_length);
	}

	public byte[] bytesAndClear()
	{
		final byte[] bytes = bytes();
		clear();
		return bytes;
	}

	public void clear()
	{
		m_length = 0;
	}

	/**
	 * Up to length bytes from offset; fewer when the buffer ends first.
	 */
	public byte[] subData(int offset, int length)
	{
		final int start = Math.min(Math.max(offset, 0), m_length);
		final int end = Math.min(start + Math.max(length, 0), m_length);
		return Arrays.copyOfRange(m_data, start, end);
	}

	/**
	 * Keeps only the given window of the buffer.
	 */
	public void setToSubData(int offset, int length)
	{
		final byte[] window = subData(offset, length);
		System.arraycopy(window, 0, m_data, 0, window.length);
		m_length = window.length;
	}
}
