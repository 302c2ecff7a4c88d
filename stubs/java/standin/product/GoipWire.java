/* Stand-in product (simulated device), start: the product's side of the GoIP wire format. Every packet is MessagePack: uint32 "GIP1", uint32 total length, type, sequence, multipart flag, then a status (responses), a notify type (notifications) or the request's fields. */
package standin.product;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class GoipWire
{
	public static final int SIGNATURE = 0x47495031;
	public static final int HEADER_LENGTH = 10;

	public static final int TYPE_COMMAND = 1;
	public static final int TYPE_DISCOVERY = 3;
	public static final int TYPE_READ = 5;
	public static final int TYPE_WRITE = 7;
	public static final int TYPE_NOTIFICATION = 9;
	public static final int TYPE_CLI = 10;
	public static final int TYPE_PAIRING = 12;

	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_UNKNOWN_MESSAGE = 32777;
	public static final int STATUS_BAD_INSTANCE_ID = 32784;
	public static final int STATUS_PAIRING_ERROR = 32785;
	public static final int STATUS_PAIRING_AUTHENTICATION = 32786;
	public static final int STATUS_PAIRING_MAX_PEERS = 32787;
	public static final int STATUS_PAIRING_NOT_IN_PROXIMITY = 32792;
	public static final int STATUS_UNKNOWN_COMMAND = 32798;
	public static final int STATUS_VALUE_IS_READ_ONLY = 32781;
	public static final int STATUS_ACCESS_DENIED = 32770;

	public static final int NOTIFY_VALUE_CHANGED = 1;

	private GoipWire() {}

	/**
	 * Writes a packet body; the header is put before it.
	 */
	public interface Body
	{
		void write(MessagePacker packer) throws IOException;
	}

	/**
	 * The total length of the packet that starts the data, or -1 when the header is not complete.
	 */
	public static int packetLength(byte[] data, int offset, int available)
	{
		if (available < HEADER_LENGTH)
			return -1;
		return ByteBuffer.wrap(data, offset + 6, 4).getInt();
	}

	private static byte[] packet(int type, long sequence, int statusOrNotifyType, Body body)
	{
		try
		{
			final MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
			packer.packInt(type);
			packer.packLong(sequence);
			packer.packBoolean(false);
			packer.packInt(statusOrNotifyType);
			if (body != null)
				body.write(packer);
			packer.close();
			final byte[] rest = packer.toByteArray();
			final ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_LENGTH + rest.length);
			out.write(0xCE);
			out.write(ByteBuffer.allocate(4).putInt(SIGNATURE).array());
			out.write(0xCE);
			out.write(ByteBuffer.allocate(4).putInt(HEADER_LENGTH + rest.length).array());
			out.write(rest);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A response to a request of requestType: its type is requestType + 1.
	 */
	public static byte[] response(int requestType, long sequence, int status, Body body)
	{
		return packet(requestType + 1, sequence, status, status == STATUS_SUCCESS ? body : null);
	}

	public static byte[] notification(long sequence, int notifyType, Body body)
	{
		return packet(TYPE_NOTIFICATION, sequence, notifyType, body);
	}

	/**
	 * A request as read by the product: the header and an unpacker positioned on the fields.
	 */
	public static final class Request
	{
		public final int type;
		public final long sequence;
		public final boolean multipart;
		public final MessageUnpacker fields;
		/**
		 * A command request's command id once read from the fields, else -1.
		 */
		public int command = -1;

		private Request(int type, long sequence, boolean multipart, MessageUnpacker fields)
		{
			this.type = type;
			this.sequence = sequence;
			this.multipart = multipart;
			this.fields = fields;
		}

		public static Request parse(byte[] packet) throws IOException
		{
			final MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(packet);
			if (unpacker.unpackInt() != SIGNATURE)
				throw new IOException("Not a GoIP packet");
			unpacker.unpackInt();
			final int type = unpacker.unpackInt();
			final long sequence = unpacker.unpackLong();
			final boolean multipart = unpacker.unpackBoolean();
			return new Request(type, sequence, multipart, unpacker);
		}

		public byte[] readBinary() throws IOException
		{
			final byte[] data = new byte[fields.unpackBinaryHeader()];
			fields.readPayload(data);
			return data;
		}
	}

	/**
	 * Packs a HAP object type as uint16 or uint32, as the app reads it (never a fixint or uint8).
	 */
	public static void packObjectType(MessagePacker packer, int type) throws IOException
	{
		if (type <= 0xFFFF)
			packer.writePayload(new byte[] { (byte) 0xCD, (byte) (type >> 8), (byte) type });
		else
			packer.writePayload(ByteBuffer.allocate(5).put((byte) 0xCE).putInt(type).array());
	}

	/**
	 * Packs an object type: a HAP-base UUID as its short type, any other UUID as bin8 of its 16
	 * bytes, each half little-endian (the least significant half first), as the app reads it.
	 */
	public static void packObjectType(MessagePacker packer, java.util.UUID type) throws IOException
	{
		final int shortType = AccessoryDatabase.shortType(type);
		if (shortType >= 0)
		{
			packObjectType(packer, shortType);
			return;
		}
		final ByteBuffer bytes = ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		bytes.putLong(type.getLeastSignificantBits()).putLong(type.getMostSignificantBits());
		packBinary(packer, bytes.array());
	}

	public static void packBinary(MessagePacker packer, byte[] data) throws IOException
	{
		packer.packBinaryHeader(data.length);
		packer.writePayload(data);
	}

	/**
	 * MessagePack of the parts as binaries, one after another.
	 */
	public static byte[] packBinaries(byte[]... parts)
	{
		try
		{
			final MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
			for (byte[] part : parts)
				packBinary(packer, part);
			packer.close();
			return packer.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
