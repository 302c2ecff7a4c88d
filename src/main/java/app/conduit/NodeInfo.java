/*
 * Peer record holding an IPv4 address, a counter-based index and a public key, either filled by
 * setters or parsed from a wire buffer.
 */
package app.conduit;

import app.bytes.ByteCounter;
import app.crypto.PublicKey2;

import java.net.InetAddress;
import java.util.Arrays;

public class NodeInfo {
	private PublicKey2			key;
	private InetAddress			address;
	private ByteCounter			index;

	public NodeInfo() {
		index	= new ByteCounter();
	}

	public ByteCounter getIndex() { return index; }

	public InetAddress getAddress() {
		return address;
	}

	public PublicKey2 getKey() { return key; }

	public void setIndex(short index) { this.index.setValue(index); }
	public void setKey(PublicKey2 key) { this.key = key; }

	/**
	 * Layout: bytes 0-3 are the address, byte 4 the index, bytes 5-36 the 32-byte key, and bytes
	 * 37-38 are read. data needs at least 39 bytes, or indexing throws.
	 */
	public NodeInfo(byte[] data) {
		byte[] bytes = Arrays.copyOfRange(data, 0, 4);

		try {
			address	= InetAddress.getByAddress(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			address		= null;
		}

		// The byte is sign-extended, so 0xFF yields -1.
		index				= new ByteCounter((short)data[4]);
		key					= new PublicKey2(Arrays.copyOfRange(data, 5, 37));
		// Bytes 37 and 38 are parsed but not kept.
		new ByteCounter((short)data[37]);
		new ByteCounter((short)data[38]);
	}
}
