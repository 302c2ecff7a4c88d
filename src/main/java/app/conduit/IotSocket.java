/*
 * A single process-wide UDP endpoint: getInstance builds it lazily on first use, and the
 * constructor opens the socket. send checks a datagram's size and destination, then sends it on
 * the IotService executor, so it returns before delivery. startListening runs a thread that blocks
 * in receiveOnce and passes each datagram to the registered listeners through dispatchPacket.
 * SocketStats counters are updated by both sender tasks and the listener thread.
 */
package app.conduit;

import app.bytes.ByteUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class IotSocket {

	public final class SocketStats {
		int	receiveCount, sendCount, sendFailures;
		long bytesSent, bytesReceived, bytesFailed;
	}

	/**
	 * Return true to claim the packet and stop delivery to the remaining listeners.
	 */
	public interface PacketListener {
		boolean onPacket(DatagramPacket packet);
	}

	private static final class SingletonHolder {
		private static final IotSocket INSTANCE = new IotSocket();
	}

	public static IotSocket getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private DatagramSocket		socket;
	private DatagramPacket		receivePacket;
	private SocketStats			stats;

	private boolean 			listening;
	private byte[]				receiveBuffer;

	private final Set<PacketListener> listeners;
	
	private IotSocket() {
		listening = false;
		listeners = new HashSet<>(0);
		stats	= new SocketStats();
		openSocket();
	}

	public final void addListener(PacketListener l) {
		listeners.add(l);
	}

	/**
	 * Packets of 1500 bytes or more are dropped before counting, so a datagram that fills the
	 * 1500-byte receive buffer is discarded. Listeners are tried in HashSet order, which is
	 * unspecified, until one returns true.
	 */
	private void dispatchPacket(DatagramPacket packet) {
		if (packet == null
				|| packet.getLength() >= 1500)
			return;

		++stats.receiveCount;
		stats.bytesReceived += packet.getLength();

		// Notify Listeners that we received a packet.
		if (listeners.size() <= 0) {
			return;
		}

		Iterator<PacketListener> itr = listeners.iterator();
		while (itr.hasNext()) {
			boolean result = itr.next().onPacket(packet);
			if (result)
        		break;
		}
	}

	/**
	 * The host is only validated here; the datagram goes to whatever address and port the packet
	 * itself carries. A 1500-byte packet passes the size check, while 1501 returns OVERFLOW.
	 */
	public final ResultCode send(final DatagramPacket packet, Endpoint host) {
		if (packet.getLength() > 1500) {
			IotService.getInstance().log("IotSocket", ResultCode.SOCKET_SEND_DATAGRAM_TOO_LARGE, "Datagram is over the max MTU size.");
			return ResultCode.OVERFLOW;
		}

		// Ensure we have a valid Ip and recipient port
		ResultCode result = validateHost(host);
		if (result != ResultCode.SUCCESS) {
			IotService.getInstance().log("IotSocket", result, "Host verification failed.");
			return result;
		}

		// Perform the send on another thread
		IotService.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					// If the socket could not be created it stays null, so send throws and the
					// attempt is counted as a failure.
					openSocket();
					socket.send(packet);
				} catch (Exception e) {
					IotService.getInstance().log("IotSocket",
							ResultCode.SOCKET_SEND_EXCEPTION, "Failed to send datagram. Error message from exception: " + e.getMessage());
					IotLog.logError("IotSocket", "Failed to send! Error: " + e.getMessage());
					stats.sendFailures++;
					stats.bytesFailed += packet.getLength();
					return;
				}

				++stats.sendCount;
				stats.bytesSent += packet.getLength();
			}

		});

		return ResultCode.SUCCESS;
	}

	/**
	 * Synchronized so the constructor, sender tasks and listener thread create at most one socket;
	 * a failed creation leaves it null for the next call to retry.
	 */
	private synchronized void openSocket() {
		if (socket != null)
			return;
		try {
			socket = new DatagramSocket();
		} catch (Exception e) {
			IotLog.logError("IotSocket", "Exception creating Datagram Socket! Error: " + e.getMessage());
		}
	}

	public final void startListening() {
		if (!listening) {
			listening = true;

			// Use a new thread and blocking call receive().
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (listening) {
						receiveOnce();
						// Checked once per loop, only after receiveOnce returns.
						if(Thread.currentThread().isInterrupted()) {
							IotLog.logError("IotSocket", "Listener thread was interrupted! No longer listening for UDP packets.");
							listening = false;
	                        break;
						}
					}
				}

			});

			thread.start();
		}
		else {
    		IotLog.logWarn("IotSocket", "startListening() called, but socket is already listening!");
    	}
	}

	private void receiveOnce() {
		try {
			if (receiveBuffer == null) {
				receiveBuffer = new byte[1500];
				receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			}
			
			openSocket();
			if (socket == null) {
				IotLog.logError("IotSocket", "No Datagram Socket available! Retrying.");
				Thread.sleep(1000);
				return;
			}
			socket.receive(receivePacket);
			// The new packet wraps the same shared buffer, so the next receive overwrites its
			// bytes; a listener that keeps the data must copy it before returning.
			final DatagramPacket dgram = new DatagramPacket(receivePacket.getData(), receivePacket.getLength(), receivePacket.getAddress(), receivePacket.getPort());
			dispatchPacket(dgram);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ResultCode validateHost(Endpoint host) {
		int port	= 0;

		// Ensure we have a valid Ip and recipient port
		switch (host.getIpVersion()) {
		case IPV4:
			if (!host.hasValidAddress()) {
				return ResultCode.SOCKET_HOST_INVALID;
			}

			port = host.getPort();
			break;

		case IPV6:
			port = host.getPort();
			break;

		default:
			return ResultCode.SOCKET_HOST_INVALID;
		}

		// Exceptions to kill the send request
		if (!ByteUtil.isValidUdpPort(port)) {
			return ResultCode.SOCKET_HOST_INVALID_PORT;
		}
		
		return ResultCode.SUCCESS;
	}
}
