/*
 * Extends msgpack's MessagePacker with writers that always emit a fixed-width marker form instead
 * of the shortest encoding. newPacker creates instances through GoIPPackerConfig, so the config's
 * buffer size is used. Each writer reserves buffer space with ensureCap, builds a byte array that
 * starts with a marker, and writes it with writePayload.
 */
package com.cyritro.gattoip.packet;

import app.ui.util.MathUtils;
import app.bytes.LongValue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.buffer.MessageBufferOutput;
import org.msgpack.core.buffer.OutputStreamBufferOutput;

public class P_GoIPPacker extends MessagePacker
{

	protected P_GoIPPacker(MessageBufferOutput out, MessagePack.PackerConfig packerConfig)
	{
		super(out, packerConfig);
	}

	public static P_GoIPPacker newPacker(OutputStream source)
	{
		GoIPPackerConfig config = new GoIPPackerConfig();
		return config.newPacker(source);
	}

	/**
	 * Calls MessagePacker's non-public ensureCapacity by reflection; returns false and prints the
	 * stack trace if the lookup or the call throws.
	 */
	public boolean ensureCap(int size)
	{
		try {
			Method m = MessagePacker.class.getDeclaredMethod("ensureCapacity", int.class);
			m.setAccessible(true);
			m.invoke(this, size);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final MessagePacker packMessageSize(int val) throws IOException
	{
		ensureCap(2 + 3);
		int size = 2 + 3;
		byte[] dest = new byte[size];
		// 0xCE is the msgpack uint32 marker; the first four bytes from MathUtils.intToBytes follow
		// it, making five bytes in all.
		dest[0] = -50;
		byte[] payload = MathUtils.intToBytes(val);
		System.arraycopy(payload, 0, dest, 1, 4);
		writePayload(dest);
		return this;
	}

	public final MessagePacker packSignature(byte[] sig) throws IOException
	{
		ensureCap(2 + 3);
		int size = 1 + sig.length;
		byte[] dest = new byte[size];
		// Writes the uint32 marker and then every byte of sig, so 1 + sig.length bytes are
		// written.
		dest[0] = -50;
		System.arraycopy(sig, 0, dest, 1, sig.length);
		writePayload(dest);
		return this;
	}

	public final MessagePacker packUint32(long val) throws IOException
	{
		ensureCap(5);
		byte[] dest = new byte[5];
		dest[0] = -50;
		LongValue value = new LongValue(val);
		// The value is narrowed to int, and its four bytes follow the 0xCE marker.
		byte[] bytes = MathUtils.intToBytes((int) value.getValue());
		System.arraycopy(bytes, 0, dest, 1, 4);
		writePayload(dest);
		return this;
	}

	public final MessagePacker packInt8(byte n) throws IOException
	{
		ensureCap(2);
		byte[] dest = new byte[2];
		// 0xD0 is the msgpack int8 marker; two bytes are always written, even for values a fixint
		// could hold.
		dest[0] = -48;
		dest[1] = n;
		writePayload(dest);
		return this;
	}

	/**
	 * msgpack uint8: marker 0xCC followed by the byte. A negative byte stands for 128 and up.
	 */
	public final MessagePacker packUint8(byte n) throws IOException
	{
		ensureCap(2);
		byte[] dest = new byte[2];
		dest[0] = -52;
		dest[1] = n;
		writePayload(dest);
		return this;
	}

	public static class GoIPPackerConfig extends MessagePack.PackerConfig
	{

		@Override
		public P_GoIPPacker newPacker(OutputStream out)
		{
			// Returning the subclass here is how P_GoIPPacker.newPacker gets a P_GoIPPacker that
			// uses this config's buffer size.
			return new P_GoIPPacker(new OutputStreamBufferOutput(out, getBufferSize()), this);
		}
	}
}
