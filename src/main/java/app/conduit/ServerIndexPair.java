/*
 * Pairs a client and a server ByteCounter index and serializes them as the client bytes followed
 * by the server bytes.
 */
package app.conduit;

import app.bytes.ByteCounter;
import app.bytes.ByteProvider;
import app.bytes.ByteUtil;

public final class ServerIndexPair implements ByteProvider {

	public ServerIndexPair() {
		clientIndex	= new ByteCounter();
		serverIndex	= new ByteCounter();
	}

	private ByteCounter		clientIndex;
	private ByteCounter		serverIndex;

	@Override
	public final byte[] getBytes() {
		// Client bytes come first and server bytes second; a reader of this buffer must use the
		// same order.
		return ByteUtil.concat(clientIndex.toBytes(), serverIndex.toBytes());
	}

	public final void setServerIndex(short index) {
		serverIndex.setValue(index);
	}
	
	public final void setClientIndex(short index) {
		clientIndex.setValue(index);
	}

	@Override
	public final String toString() {
		return ByteUtil.format("Wtf: ", clientIndex, " Server Index: ", serverIndex);
	}
}
