/*
 * Decodes a MessagePack response. The constructor fetches the logger and, when asked, initParser
 * reads the fixed header and hands the unpacker to the subclass's parseResponse, but only when the
 * status is zero. The status and its Error are normally kept in step: fail and parseException
 * update both, while setError changes only the error.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPLogger;
import com.cyritro.gattoip.GoIPManager;

import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public abstract class GoIPResponse extends GoIPPacket
{
	// The following is the response header.
	
	/* 
	 * Type - The type identifier of the message.
	 */
	private byte m_type;
	
	/*
	 * Sequence Number - Identifies the message pair (request and response).
	 */
	private long m_sequence;
	
	
	/*
	 * Size - Size value read from the header.
	 */
	private int m_size;

	/**
	 *  Response Status - Zero is success and any non-zero value is an error.
	 * */
	private int m_status = 0x9999;
	
	
	private final byte[] m_data;
	
	private MessageUnpacker m_unpack;
	
	GoIPLogger m_logger;
	
	private boolean mMultiPart;
	
	protected abstract void parseResponse(MessageUnpacker un);
	
	private GoIPPacket.Error m_error = Error.UNKNOWN_ERROR;
	
	/**
	 * Parsing runs inside this constructor, so a subclass's parseResponse runs before that
	 * subclass's field initializers and constructor body. Any exception from GoIPManager.get is
	 * rethrown as java.lang.Error. Without parsing, the status becomes UNKNOWN_ERROR's code
	 * (0x9999), so wasSuccess returns false.
	 */
	public GoIPResponse(byte[] data, boolean doParse)
	{
		m_data = data;
		GoIPManager manager;
		try {
			manager = GoIPManager.get(null);
		} catch (Exception e) {
			throw new java.lang.Error(e);
		}
		m_logger = manager.getLogger();
		if(doParse)
		{
			initParser();
		}
		else
		{
			m_status = m_error.getCode();
		}
	}

	
	/**
	 * Picks the Java type from the next MessagePack format: Boolean, String, byte[], Float,
	 * Double, or Long for every integer width. For any other format (nil, array, map, extension)
	 * nothing is read and null is returned. A read exception is printed and also yields null.
	 */
	static Object unpackObject(MessageUnpacker un)
	{
		Object obj = null;
		
		try {
			MessageFormat fmt = un.getNextFormat();
			switch(fmt)
	    	{
	    	case BOOLEAN:
	    		obj = un.unpackBoolean();
	    		break;
	    	case FIXSTR:
	    	case STR8:
	    	case STR16:
	    	case STR32:
	    		obj = un.unpackString();
	    		break;
	    	case BIN8:
	    	case BIN16:
	    	case BIN32:
	    		byte[] payload = new byte[un.unpackBinaryHeader()];
	    		un.readPayload(payload);
	    		obj = payload;
	    		break;
	    	case FLOAT32:
	    		obj = un.unpackFloat();
	    		break;
	    	case FLOAT64:
	    		obj = un.unpackDouble();
	    		break;
	    	case INT8:
	    	case INT16:
	    	case INT32:
	    	case INT64:
	    	case UINT8:
	    	case UINT16:
	    	case UINT32:
	    	case UINT64:
	    	case POSFIXINT:
	    	case NEGFIXINT:
	    		obj = un.unpackLong();
	    		break;
	    		
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return obj;
	}
	
	/**
	 * The header order is fixed: a leading int that is read and discarded, then size, type,
	 * sequence, multipart flag and status. If the data is null or empty, or reading throws before
	 * the status is read, m_status keeps 0x9999 and parseResponse is skipped.
	 */
	void initParser()
	{
		if(m_data != null && m_data.length > 0)
		{
			m_unpack = MessagePack.newDefaultUnpacker(m_data);
			
			try {
				m_unpack.unpackInt();
				this.m_size = m_unpack.unpackInt();
				this.m_type = m_unpack.unpackByte();
				this.m_sequence = m_unpack.unpackLong();
				this.mMultiPart = m_unpack.unpackBoolean();
				this.m_status = m_unpack.unpackInt();
				m_error = Error.fromCode(m_status);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(m_status == 0)
				parseResponse(m_unpack);
		}
	}


	void fail(GoIPPacket.Error error)
	{
		m_status = error.getCode();
		m_error = error;
	}
	
	void parseException()
	{
		m_error = GoIPPacket.Error.PARSE_EXCEPTION;
		m_status = m_error.getCode();
	}


	public Error getError()
	{
		return m_error;
	}


	public byte[] getRawBytes()
	{
		return this.m_data;
	}


	public long getSequence()
	{
		return this.m_sequence;
	}


	public int getSize()
	{
		return this.m_size;
	}


	public byte getType()
	{
		return this.m_type;
	}


	public boolean isMultiPart()
	{
		return this.mMultiPart;
	}


	/**
	 * Changes only the error; status() and wasSuccess still report the earlier status, unlike
	 * fail.
	 */
	public GoIPResponse setError(GoIPPacket.Error e)
	{
		m_error = e;
		return this;
	}


	public int status()
	{
		return this.m_status;
	}
	
	public boolean wasSuccess()
	{
		return m_status == SUCCESS;
	}

}
