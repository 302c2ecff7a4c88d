package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Represents a read request of one or more GoIP attributes
 */
public final class ReadRequest extends P_ReadWriteRequest
{
	/**
	 * A read addressed by service and characteristic UUID. Its iid is looked up on the device
	 * during verification, and it is then turned into a Read.
	 */
	private static final class TRead
	{
		public long aid;
		public UUID serviceUuid;
		public UUID charUuid;
		public long value_name;
	}

	/**
	 * A read addressed by numeric iid; this is the only form that gets packed. iid is boxed, and
	 * Read(TRead) leaves it null until convertTReads sets it.
	 */
	private static class Read
	{
		public long aid;
		public Long iid;
		public long value_name;


		public Read()
		{

		}


		public Read(TRead read)
		{
			// iid is not copied here. convertTReads sets it right after this constructor.
			aid = read.aid;
			value_name = read.value_name;
		}
	}

	/**
	 * Builder class used to cleanly build an instance of {@link ReadRequest}. This class allows
	 * specification of reading multiple spots on a device in a single instance of {@link ReadRequest}.
	 */
	public static final class Builder
	{
		private ArrayList<TRead> tReads;
		private ArrayList<Read> reads;

		public Builder()
		{
			tReads = new ArrayList<>(0);
			reads = new ArrayList<>(1);
		}

		/**
		 * Adds a spot on the device to be read from. {@link Long} version.
		 * @param aid - The GoIP aid that's being read from
		 * @param iid - The GoIP iid that's being read from
		 * @param value_name - The value name to read
		 */
		public final Builder read(long aid, long iid, long value_name)
		{
			Read r = new Read();
			r.aid = aid;
			r.iid = iid;
			r.value_name = value_name;
			reads.add(r);
			return this;
		}

		/**
		 * Adds a spot on the device to be read from. {@link UUID} version.
		 * @param aid - The GoIP aid that's being read from
		 * @param serviceUuid - The GoIP service UUID that's being read from
		 * @param charUuid - The GoIP characteristic UUID that's being read from
		 * @param value_name - The value name to read
		 */
		public final Builder read(long aid, UUID serviceUuid, UUID charUuid, long value_name)
		{
			TRead r = new TRead();
			r.aid = aid;
			r.serviceUuid = serviceUuid;
			r.charUuid = charUuid;
			r.value_name = value_name;
			tReads.add(r);
			return this;
		}

		/**
		 * Adds a spot on the device to be read from. Uses the default value_name 9.
		 * {@link UUID} version.
		 * @param aid - The GoIP aid that's being read from
		 * @param serviceUuid - The GoIP service UUID that's being read from
		 * @param charUuid - The GoIP characteristic UUID that's being read from
		 */
		public final Builder read(long aid, UUID serviceUuid, UUID charUuid)
		{
			return read(aid, serviceUuid, charUuid, VALUE_NAME_VALUE);
		}

		/**
		 * Adds a spot on the device to be read from. {@link UUID} version.
		 * @param aid - The GoIP aid that's being read from
		 * @param charUuid - The GoIP characteristic UUID that's being read from
		 * @param value_name - The value name to read
		 */
		public final Builder read(long aid, UUID charUuid, long value_name)
		{
			return read(aid, null, charUuid, value_name);
		}

		/**
		 * Adds a spot on the device to be read from. Uses the default value_name 9.
		 * {@link UUID} version.
		 * @param aid - The GoIP aid that's being read from
		 * @param charUuid - The GoIP characteristic UUID that's being read from
		 */
		public final Builder read(long aid, UUID charUuid)
		{
			return read(aid, null, charUuid, VALUE_NAME_VALUE);
		}

		/**
		 * Adds a spot on the device to be read from. Uses the default value_name 9.
		 * {@link Long} version.
		 * @param aid - The GoIP aid that's being read from
		 * @param iid - The GoIP iid that's being read from
		 */
		public final Builder read(long aid, long iid)
		{
			return read(aid, iid, VALUE_NAME_VALUE);
		}

		public final ReadRequest build()
		{
			// The array is sized for both kinds of read, so toArray leaves the last tReads.size()
			// slots null. For example, 2 iid reads and 3 UUID reads give length 5, with slots 2 to
			// 4 null until convertTReads fills them.
			return new ReadRequest(reads.toArray(new Read[reads.size() + tReads.size()]), tReads.toArray(new TRead[tReads.size()]));
		}
	}

	private final Read m_reads[];
	private final TRead m_tReads[];

	ReadRequest(Read[] reads, TRead[] tReads)
	{
		m_reads = reads;
		m_tReads = tReads;
	}


	private boolean convertTReads(GoIPDevice mDevice)
	{
		// Converted reads are placed from the first null slot onward. This assumes the null slots
		// form one run at the end, which is how build and the UUID constructors leave them. When
		// there is no null slot (firstEmpty == -1), the UUID reads are not converted.
		int firstEmpty = getFirstEmptyIndex();
		if (m_tReads != null && firstEmpty != -1)
		{
			for (int j = 0; j < m_tReads.length; ++j)
			{
				m_reads[j + firstEmpty] = new Read(m_tReads[j]);
				m_reads[j + firstEmpty].iid = mDevice.getCharIid(m_tReads[j].serviceUuid, m_tReads[j].charUuid);
			}
		}
		return hasValidIids(m_reads);
	}


	private int getFirstEmptyIndex()
	{
		int i = 0;
		while (i < m_reads.length)
		{
			if (m_reads[i] == null)
				return i;
			++i;
		}
		return -1;
	}


	private boolean hasValidIids(Read[] reads)
	{
		if (reads != null)
		{
			for (Read r : reads)
			{
				// An iid of -1 means the device could not resolve the UUID, and one such entry
				// fails the whole request. A null array also fails.
				if (r.iid == -1)
					return false;
			}
			return true;
		}
		return false;
	}


	/**
	 * Constructor.
	 * @param aid - The GoIP aid that's being read from
	 * @param iid - The GoIP iid that's being read from
	 * @param value_name - The value name to read
	 */
	public ReadRequest(long aid, long iid, long value_name)
	{
		m_reads = new Read[1];
		m_reads[0] = new Read();
		m_reads[0].aid = aid;
		m_reads[0].iid = iid;
		m_reads[0].value_name = value_name;

		// All iids are already known here, so convertTReads only checks them.
		m_tReads = null;
	}


	/**
	 * Constructor, uses the default value_name 9.
	 * @param aid - The GoIP aid that's being read from
	 * @param iid - The GoIP iid that's being read from
	 */
	public ReadRequest(long aid, long iid)
	{
		this(aid, iid, VALUE_NAME_VALUE);
	}


	/**
	 * Constructor.
	 * @param aid - The GoIP aid that's being read from
	 * @param serviceUuid - The GoIP service UUID that's being read from
	 * @param charUuid - The GoIP characteristic UUID that's being read from
	 * @param value_name - The value name to read
	 */
	public ReadRequest(long aid, UUID serviceUuid, UUID charUuid, long value_name)
	{
		// One empty slot, which convertTReads fills with the single UUID read.
		m_reads = new Read[1];
		m_tReads = new TRead[1];
		m_tReads[0] = new TRead();
		m_tReads[0].aid = aid;
		m_tReads[0].serviceUuid = serviceUuid;
		m_tReads[0].charUuid = charUuid;
		m_tReads[0].value_name = value_name;
	}


	/**
	 * Constructor, uses the default value_name 9.
	 * @param aid - The GoIP aid that's being read from
	 * @param serviceUuid - The GoIP service UUID that's being read from
	 * @param charUuid - The GoIP characteristic UUID that's being read from
	 */
	public ReadRequest(long aid, UUID serviceUuid, UUID charUuid)
	{
		this(aid, serviceUuid, charUuid, VALUE_NAME_VALUE);
	}


	/**
	 * Constructor.
	 * @param aid - The GoIP aid that's being read from
	 * @param charUuid - The GoIP characteristic UUID that's being read from
	 * @param value_name - The value name to read
	 */
	public ReadRequest(long aid, UUID charUuid, long value_name)
	{
		this(aid, null, charUuid, value_name);
	}


	/**
	 * Constructor, uses the default value_name 9.
	 * @param aid - The GoIP aid that's being read from
	 * @param charUuid - The GoIP characteristic UUID that's being read from
	 */
	public ReadRequest(long aid, UUID charUuid)
	{
		this(aid, null, charUuid, VALUE_NAME_VALUE);
	}


	/**
	 * Resolves UUID reads to iids. False means at least one read could not be resolved.
	 */
	@Override
	boolean doReadWriteVerification(GoIPDevice mDevice)
	{
		return convertTReads(mDevice);
	}

	@Override
	public byte[] buildPacket(GoIPDevice mDevice)
	{
		P_RequestPacker packer = new P_RequestPacker();
		// Header: leading byte 5 marks a read, then the sequence and the multi-part flag.
		packer.write(TYPE_READ_REQUEST);
		packer.write(getSequence());
		packer.write(multiPart);
		packer.writeReads(this);
		return packer.toByteArray();
	}
	
	/**
	 * Packs an array of [aid, iid, value_name] triples. Every slot must already be filled by
	 * doReadWriteVerification.
	 */
	final void packReads(P_GoIPPacker packer) throws IOException
	{
		packer.packArrayHeader(m_reads.length);
		for (Read r : m_reads)
		{
			packer.packArrayHeader(3);
            packer.packLong(r.aid);
            packer.packLong(r.iid);
            packer.packLong(r.value_name);   // value_name
		}
	}
	
	@Override
	public RequestType getType()
	{
		return RequestType.READ;
	}

}
