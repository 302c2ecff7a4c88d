/*
 * Builds a write packet that sets values on device characteristics. Writes given by aid and iid go
 * straight into m_writes. Writes given by service and characteristic UUIDs wait in m_tWrites, and
 * null slots are left for them at the end of m_writes. doReadWriteVerification resolves each UUID
 * pair to an iid through the device and fills those slots, so it has to run before packWrites
 * reads them. packWrites sends each write and marks its value as pending until a WriteResponse
 * completes it.
 */
package com.cyritro.gattoip.packet;

import android.util.Log;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public final class WriteRequest extends P_ReadWriteRequest
{
	/**
	 * Every write in packing order; the trailing slots for UUID writes stay null until
	 * convertTWrites fills them.
	 */
	private final Write[]	m_writes;
	/**
	 * UUID-addressed writes waiting for iid lookup; null when the iid-only constructor is used.
	 */
	private final TWrite[]	m_tWrites;
	
	
	public WriteRequest(long aid, long iid, long name_id, long type_id, Object value)
	{
		m_tWrites			= null;
		m_writes			= new Write[1];
		m_writes[0]			= new Write();
		m_writes[0].aid		= aid;
		m_writes[0].iid		= iid;
		m_writes[0].value_name	= name_id;
		m_writes[0].value_type	= type_id;
		m_writes[0].value		= value;
	}
	
	/**
	 * The value name defaults to VALUE_NAME_VALUE, and the type id comes from the value's runtime
	 * class.
	 */
	public WriteRequest(long aid, long iid, Object value)
	{
		this(aid, iid, VALUE_NAME_VALUE, P_GoIPUtils.getValueType(value), value);
	}
	
	/**
	 * m_writes[0] stays null, so convertTWrites finds slot 0 empty and puts the resolved write
	 * there.
	 */
	public WriteRequest(long aid, UUID service, UUID chara, long name_id, long type_id, Object value)
	{
		m_writes			= new Write[1];
		m_tWrites			= new TWrite[1];
		m_tWrites[0]		= new TWrite();
		m_tWrites[0].aid		= aid;
		m_tWrites[0].serviceUuid = service;
		m_tWrites[0].charUuid	= chara;
		m_tWrites[0].value_name	= name_id;
		m_tWrites[0].value_type	= type_id;
		m_tWrites[0].value		= value;
	}
	
	public WriteRequest(long aid, UUID chara, long name_id, long type_id, Object value)
	{
		this(aid, (UUID)null, chara, name_id, type_id, value);
	}
	
	public WriteRequest(long aid, UUID service, UUID chara, Object value)
	{
		this(aid, service, chara, VALUE_NAME_VALUE, P_GoIPUtils.getValueType(value), value);
	}
	
	public WriteRequest(long aid, UUID chara, Object value)
	{
		this(aid, (UUID)null, chara, VALUE_NAME_VALUE, P_GoIPUtils.getValueType(value), value);
	}
	
	/**
	 * writes must hold the iid writes first and then exactly tWrites.length null slots, because
	 * convertTWrites fills slots from the first null one onward.
	 */
	WriteRequest(Write[] writes, TWrite[] tWrites)
	{
		m_writes	= writes;
		m_tWrites	= tWrites;
	}
	
	
	//		_ Static Methods	:
	static void writeObject(P_GoIPPacker packer, Object value) throws IOException
	{
		// Picks the msgpack call from the value's boxed runtime type, and a byte array goes out as
		// a binary header plus its raw bytes. Anything else, null included, is logged and packed
		// as nil, so the enclosing five-element array keeps its size.
		if (value instanceof Long)
		{
			packer.packLong((Long)value);
		}
		else if (value instanceof Integer)
		{
			packer.packInt((Integer)value);
		}
		else if (value instanceof Short)
		{
			packer.packShort((Short)value);
		}
		else if (value instanceof Byte)
		{
			packer.packByte((Byte)value);
		}
		else if (value instanceof Double)
		{
			packer.packDouble((Double)value);
		}
		else if (value instanceof Float)
		{
			packer.packFloat((Float)value);
		}
		else if (value instanceof Boolean)
		{
			packer.packBoolean((Boolean)value);
		}
		else if (value instanceof byte[])
		{
			byte[] b = (byte[])value;
			packer.packBinaryHeader(b.length);
			packer.writePayload(b);
		}
		else if (value instanceof String)
		{
			packer.packString((String)value);
		}
		else
		{
			Log.e("WriteRequest", String.format("Given value is not a valid type! [value=%s]", value));
			packer.packNil();
		}
	}
	
	
	@Override
	public final byte[] buildPacket(GoIPDevice device)
	{
		// The header is write type, sequence and multi-part flag; the packer's writeWrites then
		// appends the writes, using this request and the device.
		P_RequestPacker packer = new P_RequestPacker();
		packer.write(TYPE_WRITE_REQUEST);
		packer.write(getSequence());
		packer.write(multiPart);
		packer.writeWrites(this, device);
		return packer.toByteArray();
	}
	
	@Override
	final boolean doReadWriteVerification(GoIPDevice device)
	{
		// Resolves the UUID writes into iids first, then returns false if any slot still has iid
		// -1.
		return convertTWrites(device);
	}
	
	final long[] getIids()
	{
		// Returns the iids in slot order, which is the same order packWrites sends them in.
		long[] retVal = new long[m_writes.length];
		for (int i = 0; i < m_writes.length; i++)
		{
			retVal[i] = m_writes[i].iid;
		}
		return retVal;
	}
	
	@Override
	public final RequestType getType()
	{
		return RequestType.WRITE;
	}
	
	final int getWriteCount()
	{
		return m_writes.length;
	}
	
	final void packWrites(P_GoIPPacker packer, GoIPDevice device) throws IOException
	{
		// Each write goes out as a five-element array: aid, iid, value name, value type, value.
		packer.packArrayHeader(m_writes.length);
		for (Write w : m_writes)
		{
			packer.packArrayHeader(5);
			packer.packLong(w.aid);									//	service assigned id
			packer.packLong(w.iid);									//	characteristic assigned id
			packer.packLong(w.value_name);							//	data id (we assume that this write is a value)
			packer.packLong(w.value_type);							//	value type, basically an enum for value
			writeObject(packer, w.value);									//	the write value
			
			// After packing, the value is recorded as pending on the matching characteristic, and
			// WriteResponse completes it when that write succeeds. A characteristic the device
			// lacks is reported by isNull rather than by null, and is skipped.
			GoIPCharacteristic chara = device.getCharacteristic(w.aid, w.iid);
			if (!chara.isNull())
			{
				P_GoIPUtils.setPendingWriteValue(chara, w.value);
			}
		}
	}
	
	private boolean convertTWrites(GoIPDevice device)
	{
		// Slots from firstEmpty onward are filled in TWrite order. For example, 2 iid writes and 3
		// UUID writes give 5 slots; firstEmpty is 2, and slots 2, 3 and 4 get the UUID writes.
		int firstEmpty = getFirstEmptyIndex();
		// After the first conversion no slot is empty (firstEmpty is -1), so repeated verification
		// only rechecks validity.
		if (m_tWrites != null && firstEmpty != -1)
		{
			// Slot i+firstEmpty assumes the null slots come right after the iid writes and that
			// there are exactly as many as tWrites; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < m_tWrites.length; i++)
			{
				m_writes[i+firstEmpty]		= new Write(m_tWrites[i]);
				// If this lookup gives -1, hasValidWrites rejects the whole request.
				m_writes[i+firstEmpty].iid	= device.getCharIid(m_tWrites[i].serviceUuid, m_tWrites[i].charUuid);
			}
		}
		return hasValidWrites(m_writes);
	}
	
	private int getFirstEmptyIndex()
	{
		int retVal = -1;
		
		for (int i = 0; i < m_writes.length; i++)
		{
			if (m_writes[i] == null)
			{
				retVal = i;
				break;
			}
		}
		return retVal;
	}
	
	private boolean hasValidWrites(Write[] writes)
	{
		// A null array gives false; an empty array gives true, since no write can fail; any iid of
		// -1 gives false.
		boolean retVal = false;
		
		if (writes != null)
		{
			retVal = true;
			for (Write w : writes)
			{
				if (w.iid == -1L)
				{
					retVal = false;
					break;
				}
			}
		}
		return retVal;
	}
	
	
	//		_ Inner Classes		:
	public static final class Builder
	{
		private ArrayList<Write> writes;
		private ArrayList<TWrite> twrites;
		
		public Builder()
		{
			writes = new ArrayList<WriteRequest.Write>(1);
			twrites = new ArrayList<WriteRequest.TWrite>(0);
		}
		
		public final WriteRequest build()
		{
			// The array is sized for both lists, and toArray copies the iid writes into its front
			// while the rest stay null. With 2 iid writes and 3 UUID writes the array is 5 long,
			// with slots 2 to 4 null and ready for convertTWrites.
			return new WriteRequest(writes.toArray(new Write[writes.size() + twrites.size()]), twrites.toArray(new TWrite[twrites.size()]));
		}
		
		/**
		 * The arguments come in the order value, then name_id, and the type id is taken from the
		 * value's class.
		 */
		public final Builder write(long aid, long iid, Object value, long name_id)
		{
			return write(aid, iid, name_id, P_GoIPUtils.getValueType(value), value);
		}
		
		public final Builder write(long aid, long iid, long type_id, Object value)
		{
			return write(aid, iid, VALUE_NAME_VALUE, type_id, value);
		}
		
		public final Builder write(long aid, long iid, Object value)
		{
			return write(aid, iid, VALUE_NAME_VALUE, P_GoIPUtils.getValueType(value), value);
		}
		
		public final Builder write(long aid, long iid, long name_id, long type_id, Object value)
		{
			Write w = new Write();
			w.aid = aid;
			w.iid = iid;
			w.value_name	= name_id;
			w.value_type	= type_id;
			w.value			= value;
			writes.add(w);
			return this;
		}
		
		/**
		 * A null service means only the characteristic UUID is used for the later iid lookup.
		 */
		public final Builder write(long aid, UUID chara, long name_id, long type_id, Object value)
		{
			return write(aid, (UUID)null, chara, name_id, type_id, value);
		}
		
		public final Builder write(long aid, UUID service, UUID chara, long name_id, long type_id, Object value)
		{
			TWrite w = new TWrite();
			w.aid = aid;
			w.serviceUuid = service;
			w.charUuid = chara;
			w.value_name	= name_id;
			w.value_type	= type_id;
			w.value			= value;
			twrites.add(w);
			return this;
		}
		
		public final Builder write(long aid, UUID chara, long name_id, Object value)
		{
			return write(aid, (UUID)null, chara, name_id, P_GoIPUtils.getValueType(value), value);
		}
		
		public final Builder write(long aid, UUID chara, Object value)
		{
			return write(aid, (UUID)null, chara, VALUE_NAME_VALUE, P_GoIPUtils.getValueType(value), value);
		}
		
		public final Builder write(long aid, UUID service, UUID chara, long name_id, Object value)
		{
			return write(aid, service, chara, name_id, P_GoIPUtils.getValueType(value), value);
		}
		
		public final Builder write(long aid, UUID service, UUID chara, Object value)
		{
			return write(aid, service, chara, VALUE_NAME_VALUE, P_GoIPUtils.getValueType(value), value);
		}
	}
	
	
	private static final class Write
	{
		long	aid, iid, value_name, value_type;
		Object	value;
		
		public Write() {}
		
		/**
		 * Copies every field except iid, which stays 0 here until convertTWrites sets it right
		 * after.
		 */
		public Write(TWrite t)
		{
			aid = t.aid;
			value_name	= t.value_name;
			value_type	= t.value_type;
			value		= t.value;
		}
	}
	
	private static final class TWrite
	{
		long	aid, value_name, value_type;
		UUID	serviceUuid;
		UUID	charUuid;
		Object	value;
	}
}
