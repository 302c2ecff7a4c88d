/*
 * Tracks one incoming transfer: its byte buffer, bytes gathered against totalSize, a completion
 * flag and notify details.
 */
package com.cyritro.gattoip;

final class ReceivedInfo
{

	P_ByteBuffer m_buffer;

	int curSize;
	boolean isDone;

	final int totalSize;

	public ReceivedInfo(int totalSize, boolean isNotify, boolean isCrypted)
	{
		this.isDone = isCrypted;
		this.isNotify = isNotify;
		this.totalSize = totalSize;

		m_buffer = new P_ByteBuffer();
	}

	long notifyType;

	final boolean isNotify;
}
