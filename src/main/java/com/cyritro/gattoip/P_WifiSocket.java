/*
 * Manages one non-blocking TCP channel to a device address, driven by a shared socket thread
 * manager. connect or connect_private sets CONNECTING and posts ConnectRunner to the connect
 * thread, which opens the channel, registers it with a fresh Selector and marks CONNECTED once the
 * channel is writable. After that, periodic update calls poll the selector, read into a 2048-byte
 * direct buffer and hand the bytes to the one-shot private listener if one is set, otherwise to
 * the public listener. Read failures go through maybeReconnect, which retries a limited number of
 * times before disconnecting, and update also enforces the configured connect timeout.
 */
package com.cyritro.gattoip;

import android.text.TextUtils;

import com.cyritro.gattoip.packet.P_InternalResponseListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself with P_SocketThreadManager in the constructor as a SocketRunner, so update is
 * its polling entry point.
 */
final class P_WifiSocket implements P_SocketThreadManager.SocketRunner
{
	private static final String TAG = "P_WifiSocket";

	/**
	 * Milliseconds after a successful reconnect during which update skips reading, measured from
	 * m_lastReconnect.
	 */
	private static final int RECONNECT_BUFFER_TIME = 500;
	private static final int DEFAULT_READ_BUFFER = 2048;
	/**
	 * maybeReconnect compares m_retryAttempts against this limit; the counter resets to 0 after
	 * each successful connect.
	 */
	private static final int CONNECTION_RETRY_LIMIT = 3;

	/**
	 * True while a reconnect attempt is in flight; ConnectRunner clears it on success or failure,
	 * and update treats a cleared flag while still RECONNECTING as a failed attempt.
	 */
	private final AtomicBoolean m_reconnecting;
	private WifiSocketListener m_listener;
	/**
	 * Written by ConnectRunner on the connect thread and read by update and the send paths, hence
	 * volatile; null after disconnect_private.
	 */
	private volatile SocketChannel m_socket;
	private Selector m_selector;
	private ByteBuffer m_inputBuffer;
	private final P_WifiDevice mWifiDevice;
	private GoIPManager m_mngr;
	private ByteBuffer m_sendBuffer;
	private PE_WifiSocketState m_state;
	private static final int GOIP_PORT = 50008;
	private int m_retryAttempts;
	/**
	 * Wall-clock start of the latest connect or reconnect, used by update to detect the connect
	 * timeout.
	 */
	private long mTimeConnectStarted;
	private static final int SELECTOR_TIMEOUT = 1000;
	private InetAddress mAddress;
	/**
	 * Thread currently running ConnectRunner, kept so killConnectThread can interrupt a blocking
	 * open.
	 */
	private Thread mConnectThread;
	private long m_lastReconnect;
	/**
	 * Set by disconnect and removePairingCalled so that maybeReconnect disconnects instead of
	 * retrying; performConnect clears it on every new attempt.
	 */
	private boolean explicitDisconnect = false;
	private boolean mSimulatedSocketException;
	/**
	 * One-shot listener set by connect_private; while non-null it receives incoming data in place
	 * of m_listener.
	 */
	private WifiSocketListener mPrivateListener;
	/**
	 * These three fields only hold the selector iteration state of the current update call.
	 */
	private Set<SelectionKey> m_selectedKeys_buffer;
	private Iterator<SelectionKey> m_keyIterator_buffer;
	private SelectionKey m_selectionKey_buffer;

	private final ConnectRunner mConnectRunner = new ConnectRunner();

	public P_WifiSocket(P_WifiDevice device)
	{
		m_socket = null;
		m_state = PE_WifiSocketState.DISCONNECTED;
		mWifiDevice = device;
		m_retryAttempts = 0;
		m_reconnecting = new AtomicBoolean(false);
		P_SocketThreadManager.get().registerSocket(this);
	}



	/**
	 * Closes the old channel, notifies the listener, marks a reconnect in flight and restarts the
	 * timeout clock before posting a new connect to the stored address.
	 */
	private void doReconnect(boolean doNotifyListener)
	{
		closeSocket();

		if (doNotifyListener)
		{
			this.postReconnect(m_listener);
		}

		m_reconnecting.set(true);

		mTimeConnectStarted = System.currentTimeMillis();

		performConnect(m_listener, mAddress);
	}

	/**
	 * Close failures are only logged, so callers always continue with their cleanup.
	 */
	private void closeSocket()
	{
		if (m_socket != null)
		{
			try
			{
				m_socket.close();
			}

			catch (Exception e)
			{
				getManager().getLogger().e(TAG, "Exception when trying to close socket. Message: ", e.getMessage());
			}
		}

		else
		{
			getManager().getLogger().w(TAG, "Tried to close socket, but socket instance was null.");
		}
	}

	/**
	 * Cancels a queued ConnectRunner and interrupts a running one before closing, then resets the
	 * state; the listener is called synchronously on the caller's thread.
	 */
	private void disconnect_private(WifiSocketListener listener, boolean updatePostToListener)
	{
		P_SocketThreadManager.get().removeConnectCallback(mConnectRunner);

		killConnectThread();

		closeSocket();

		m_socket = null;

		m_state = PE_WifiSocketState.DISCONNECTED;

		if (listener != null)
		{
			listener.onSocketDisconnected();
		}

		getManager().getLogger().i(TAG, "Disconnected from " + mAddress);

	}

	/**
	 * Loops because a non-blocking write may send only part of the buffer; any failure posts
	 * WIFI_SOCKET_ERROR and drops the connection without a reconnect attempt.
	 */
	private void doSend(final byte[] data)
	{
		m_sendBuffer = ByteBuffer.wrap(data);

		try
		{
			while (m_sendBuffer.hasRemaining())
			{
				m_socket.write(m_sendBuffer);
			}
			getManager().getLogger().i(TAG, P_GoIPUtils.string("Sent ", data.length, " bytes."));
		}

		catch (Exception e)
		{
			getManager().postError(GoIPError.WIFI_SOCKET_ERROR, e.getMessage());

			getManager().getLogger().e(TAG, "Exception when trying to send! Message: ", e.getMessage());

			disconnect_private(m_listener, false);
		}

	}

	/**
	 * Rewinds to position 0 so the first byteCount bytes are copied; for example, after a 10-byte
	 * read the position is 10, and rewind lets get copy bytes 0 to 9.
	 */
	private static byte[] getBytesFromBuffer(ByteBuffer input, int byteCount)
	{
		byte[] newBytes = new byte[byteCount];

		input.rewind();

		input.get(newBytes, 0, byteCount);

		return newBytes;
	}

	private GoIPManager getManager()
	{
		if (m_mngr == null)
		{
			m_mngr = GoIPManager.get();
		}

		return m_mngr;
	}

	/**
	 * A positive count copies the bytes and clears the buffer for the next read; only in CONNECTED
	 * is the listener's ReceiveResult returned, otherwise the data is dropped. A count of 0
	 * returns DONE_READING, and -1 (end of stream) triggers maybeReconnect.
	 */
	private PA_GoIPTransport.TransportListener.ReceiveResult handleIncomingData(int bytesRead)
	{
		if (bytesRead > 0)
		{
			byte[] bytesReceived = getBytesFromBuffer(m_inputBuffer, bytesRead);

			m_inputBuffer.clear();

			getManager().getLogger().i(TAG, "Received %s bytes.", bytesRead);

			if (m_state == PE_WifiSocketState.CONNECTED)
			{

				if (mPrivateListener  != null)
				{
					return postDataReceived(mPrivateListener, bytesReceived);
				}

				else
				{
					return postDataReceived(m_listener, bytesReceived);
				}
			}
		}

		else if (bytesRead < 0)
		{
			maybeReconnect("Connection reset by peer (read -1 bytes), reconnecting...");
		}

		return PA_GoIPTransport.TransportListener.ReceiveResult.DONE_READING;
	}

	/**
	 * Example: the third failure brings m_retryAttempts to 3, still within the limit, so the
	 * socket reconnects; the fourth brings it to 4 and disconnects. Any message containing
	 * "unreachable" disconnects at once, and a call while already RECONNECTING is only logged.
	 */
	private void maybeReconnect(final String errorMessage)
	{
		if (explicitDisconnect)
		{
			disconnect_private(m_listener, true);

			return;
		}

		if (this.m_state != PE_WifiSocketState.RECONNECTING)
		{
			m_retryAttempts++;

			boolean errorAssumedCritical = !TextUtils.isEmpty(errorMessage) && errorMessage.contains("unreachable");

			if (m_retryAttempts <= CONNECTION_RETRY_LIMIT && errorAssumedCritical == false)
			{
				getManager().getLogger().w(TAG, errorMessage);

				m_state = PE_WifiSocketState.RECONNECTING;

				doReconnect(true);
			}

			else
			{
				disconnect_private(m_listener, true);
			}
		}

		else
		{
			getManager().getLogger().e(TAG, "Got reconnect call when already reconnecting!");
		}
	}

	/**
	 * Stores the address for later reconnects and hands the listener to the shared ConnectRunner;
	 * only the runner actually opens the channel.
	 */
	private void performConnect(WifiSocketListener listener, InetAddress address)
	{
		explicitDisconnect = false;

		mAddress = address;

		getManager().getLogger().i(TAG, "Connecting to " + mAddress + "...");

		mConnectRunner.listener = listener;

		P_SocketThreadManager.get().postToConnectThread(mConnectRunner);
	}

	/**
	 * Delivered on the main thread through postToMain, whereas postReconnected goes through
	 * postToUpdate.
	 */
	private void postConnected(final WifiSocketListener listener)
	{
		getManager().getLogger().i(TAG, "Successfully connected to " + mAddress);

		if (listener != null)
		{
			getManager().postToMain(new Runnable()
			{
				@Override public void run()
				{
					listener.onSocketConnected();
				}
			});
		}
	}

	/**
	 * Called synchronously; the returned ReceiveResult decides whether update keeps reading.
	 */
	private PA_GoIPTransport.TransportListener.ReceiveResult postDataReceived(final WifiSocketListener listener, final byte[] data)
	{
		return listener.onSocketReceivedData(data);
	}

	private void postReconnect(WifiSocketListener listener)
	{
		if (listener != null)
		{
			listener.onSocketReconnect();
		}
	}

	private void postReconnected(final WifiSocketListener listener)
	{
		if (listener != null)
		{
			getManager().postToUpdate(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onSocketReconnected();
				}
			});
		}
	}

	/**
	 * Allowed only from DISCONNECTED and returns false otherwise; it clears any private listener
	 * so that incoming data reaches m_listener.
	 */
	public final boolean connect(InetAddress address)
	{
		if(m_state != PE_WifiSocketState.DISCONNECTED)
		{
			getManager().getLogger().e(TAG, "Already connecting or connected!");

			return false;
		}

		mTimeConnectStarted = System.currentTimeMillis();

		m_state = PE_WifiSocketState.CONNECTING;

		mPrivateListener = null;

		performConnect(m_listener, address);

		return true;
	}

	/**
	 * Returns MethodResult.CONNECTED whenever the state is not DISCONNECTED, including CONNECTING
	 * and RECONNECTING.
	 */
	final MethodResult connect_private(InetAddress address, WifiSocketListener listener)
	{
		if(m_state != PE_WifiSocketState.DISCONNECTED)
		{
			getManager().getLogger().e(TAG, "Already connecting or connected!");

			return MethodResult.CONNECTED;
		}

		mTimeConnectStarted = System.currentTimeMillis();

		m_state = PE_WifiSocketState.CONNECTING;

		mPrivateListener = listener;

		performConnect(listener, address);

		return MethodResult.SUCCESS;
	}

	/**
	 * explicitDisconnect is set first so that any later maybeReconnect call disconnects rather
	 * than retrying.
	 */
	public final void disconnect()
	{
		explicitDisconnect = true;
		
		m_reconnecting.set(false);

		disconnect_private(m_listener, false);
	}

	/**
	 * Opens a temporary connection whose listener sends data once connected, forwards the first
	 * received chunk as an event, then disconnects and clears itself so later data goes to
	 * m_listener.
	 */
	final MethodResult getId(InetAddress address, final byte[] data, final P_InternalResponseListener listener)
	{
		return connect_private(address, new WifiSocketListener()
		{
			@Override public void onSocketConnected()
			{
				m_mngr.postToUpdate(new Runnable()
				{
					@Override public void run()
					{
						doSend(data);
					}
				});
			}

			@Override public PA_GoIPTransport.TransportListener.ReceiveResult onSocketReceivedData(byte[] data)
			{
				m_mngr.postEvent(listener, new P_InternalResponseListener.Data(data));

				disconnect_private(this, false);

				mPrivateListener = null;

				return PA_GoIPTransport.TransportListener.ReceiveResult.DONE_READING;
			}

			@Override public void onSocketDisconnected() { }
			@Override public void onSocketReconnected() { }
			@Override public void onSocketReconnect() { }
		});
	}

	public final PE_WifiSocketState getState()
	{
		return m_state;
	}

	/**
	 * Interrupting a thread blocked in SocketChannel.open closes the channel with
	 * ClosedByInterruptException, which ConnectRunner ignores without dispatching a failure.
	 */
	final void killConnectThread()
	{
		if (mConnectThread != null)
		{
			mConnectThread.interrupt();
		}
	}

	public final void removePairingCalled()
	{
		this.explicitDisconnect = true;
	}

	/**
	 * Writes synchronously on the caller's thread; returns false without sending unless CONNECTED.
	 */
	public final boolean sendData(final byte[] data)
	{
		if (this.getState() == PE_WifiSocketState.CONNECTED)
		{
			doSend(data);

			return true;
		}

		return false;
	}

	/**
	 * Follows the same one-shot send, receive and disconnect flow as getId.
	 */
	final MethodResult sendIdentify(InetAddress address, final byte[] data, final P_InternalResponseListener listener)
	{
		return connect_private(address, new WifiSocketListener()
		{
			@Override public void onSocketConnected()
			{
				m_mngr.postToUpdate(new Runnable()
				{
					@Override public void run()
					{
						doSend(data);
					}
				});
			}

			@Override public PA_GoIPTransport.TransportListener.ReceiveResult onSocketReceivedData(byte[] data)
			{
				m_mngr.postEvent(listener, new P_InternalResponseListener.Data(data));

				disconnect_private(this, false);

				mPrivateListener = null;

				return PA_GoIPTransport.TransportListener.ReceiveResult.DONE_READING;
			}

			@Override public void onSocketDisconnected() { }
			@Override public void onSocketReconnected() { }
			@Override public void onSocketReconnect() { }
		});
	}

	public final void setSocketListener(WifiSocketListener listener)
	{
		m_listener = listener;
	}

	/**
	 * currentTime is compared against System.currentTimeMillis() stamps, so it must be wall-clock
	 * milliseconds. On timeout the socket is disconnected before TIMED_OUT is dispatched.
	 */
	@Override public final void update(long currentTime)
	{
		if (m_state == PE_WifiSocketState.CONNECTING || m_state == PE_WifiSocketState.RECONNECTING)
		{
			// Example: with a start of 1000 and a timeout of 5000, the attempt times out at
			// currentTime 6001, because 6000 is then less than currentTime.
			if (mTimeConnectStarted + getManager().getConfig().wifiConnectTimeout < currentTime)
			{
				disconnect_private(m_listener, true);

				final ConnectionFailListener.ConnectionFailEvent e = this.mWifiDevice.getTransport().newFailEvent(ConnectionFailListener.Status.TIMED_OUT);

				this.mWifiDevice.dispatchEvent(e);
			}

			else if (this.m_state == PE_WifiSocketState.RECONNECTING)
			{
				// RECONNECTING with no attempt in flight means ConnectRunner ended without
				// connecting. The state drops to DISCONNECTED so that maybeReconnect passes its
				// RECONNECTING check, and the "unreachable" message then makes it disconnect.
				if (!m_reconnecting.get())
				{
					m_state = PE_WifiSocketState.DISCONNECTED;

					maybeReconnect("Network unreachable!");
				}
			}
		}
		else if (m_state == PE_WifiSocketState.CONNECTED)
		{

			if (m_lastReconnect + RECONNECT_BUFFER_TIME < currentTime)
			{
				try
				{
					// Blocks the caller for up to 1000 ms; no ready keys ends this update call.
					if (m_selector.select(SELECTOR_TIMEOUT) == 0)
					{
						return;
					}

					m_selectedKeys_buffer = m_selector.selectedKeys();

					m_keyIterator_buffer = m_selectedKeys_buffer.iterator();

					while (m_keyIterator_buffer.hasNext())
					{
						m_selectionKey_buffer = m_keyIterator_buffer.next();

						// Each of these three checks hands over to maybeReconnect and stops
						// processing keys for this call.
						if (!m_selectionKey_buffer.isValid())
						{
							maybeReconnect("Socket channel no longer valid, reconnecting...");
							break;
						}

						if (!m_socket.isOpen())
						{
							maybeReconnect("Socket is no longer open, reconnecting...");
							break;
						}

						if (!m_socket.isConnected())
						{
							maybeReconnect("Socket is no longer connected, reconnecting...");
							break;
						}

						if (m_selectionKey_buffer.isReadable())
						{
							int bytesRead = 0;

							try
							{
								bytesRead = m_socket.read(m_inputBuffer);
							}

							catch (Exception e)
							{
								getManager().getLogger().e("WifiSocketRead", "Exception: " + e.getMessage());

								maybeReconnect("Connection reset by peer, reconnecting...");

								break;
							}

							PA_GoIPTransport.TransportListener.ReceiveResult result = handleIncomingData(bytesRead);

							try
							{
								// Keeps reading while the listener asks for more; a read of 0
								// returns DONE_READING and ends the loop.
								while (result.readMore())
								{
									result = handleIncomingData(m_socket.read(m_inputBuffer));
								}
							}

							catch (Exception e)
							{
								getManager().getLogger().e("WifiSocketRead", "Exception: " + e.getMessage());

								maybeReconnect("Connection reset by peer, reconnecting...");

								break;
							}
						}

						// Removes the handled key so that the next select reports it again only if
						// it is ready again.
						m_keyIterator_buffer.remove();
					}
				}

				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	// --- inner classes

	public interface WifiSocketListener
	{
		void onSocketConnected();
		void onSocketReconnect();
		void onSocketReconnected();
		/**
		 * Called to indicate the device was disconnected.
		 */
		void onSocketDisconnected();

		PA_GoIPTransport.TransportListener.ReceiveResult onSocketReceivedData(byte[] data);
	}

	/**
	 * A single instance is reused for every attempt; performConnect overwrites its listener field
	 * before each post.
	 */
	private final class ConnectRunner implements Runnable
	{
		private WifiSocketListener listener;

		private int readyCheckCount;

		@Override public final void run()
		{
			try
			{
				// Clears any leftover interrupt status so that an earlier killConnectThread cannot
				// abort this attempt.
				Thread.interrupted();

				readyCheckCount = 0;

				mConnectThread = Thread.currentThread();

				// The default blocking open finishes connecting before the channel is switched to
				// non-blocking mode.
				m_socket = SocketChannel.open(new InetSocketAddress(mAddress, GOIP_PORT));

				m_socket.configureBlocking(false);

				// Closes the previous attempt's selector before replacing it.
				if (m_selector != null)
				{
					m_selector.close();
				}

				m_selector = Selector.open();

				m_socket.register(m_selector, SelectionKey.OP_CONNECT | SelectionKey.OP_WRITE | SelectionKey.OP_READ);

				m_inputBuffer = ByteBuffer.allocateDirect(DEFAULT_READ_BUFFER);

				while (true)
				{
					// Each empty select raises readyCheckCount; the sixth consecutive empty
					// select, after five 250 ms sleeps, dispatches NATIVE_CONNECTION_FAILED.
					if (m_selector.select(SELECTOR_TIMEOUT) == 0)
					{
						if (readyCheckCount >= 5)
						{
							readyCheckCount = 0;

							m_reconnecting.set(false);

							ConnectionFailListener.Status status = ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED;

							ConnectionFailListener.ConnectionFailEvent e = mWifiDevice.getTransport().newFailEvent(status);

							mWifiDevice.dispatchEvent(e);

							return;
						}

						else
						{
							readyCheckCount++;

							try
							{
								Thread.sleep(250);
							}

							catch (Exception exception)
							{
								// An interrupted sleep ends the attempt quietly, without a failure
								// event.
								return;
							}

							continue;
						}
					}

					Iterator<SelectionKey> keyIterator = m_selector.selectedKeys().iterator();

					while (keyIterator.hasNext())
					{
						SelectionKey selectionKey = keyIterator.next();

						// Writability is taken as readiness. The state changes only if the socket
						// is still CONNECTING or RECONNECTING, and the runner returns either way.
						if (selectionKey.isWritable())
						{
							keyIterator.remove();

							if (m_state == PE_WifiSocketState.CONNECTING || m_state == PE_WifiSocketState.RECONNECTING)
							{
								boolean reconnecting = m_state == PE_WifiSocketState.RECONNECTING;

								m_reconnecting.set(false);

								m_state = PE_WifiSocketState.CONNECTED;

								// A first connect posts onSocketConnected; a reconnect stamps
								// m_lastReconnect so that update pauses reading, then posts
								// onSocketReconnected.
								if (reconnecting == false)
								{
									postConnected(listener);
								}

								else
								{
									getManager().getLogger().i(TAG, "Successfully reconnected. Starting pair verify process...");

									m_lastReconnect = System.currentTimeMillis();

									postReconnected(listener);
								}

								m_retryAttempts = 0;
							}

							return;
						}

						else
						{
							keyIterator.remove();
						}
					}
				}
			}

			catch (Throwable t)
			{
				// ClosedByInterruptException means killConnectThread cancelled the attempt, so
				// only other errors dispatch NATIVE_CONNECTION_FAILED.
				m_reconnecting.set(false);

				if (!(t instanceof ClosedByInterruptException))
				{
					ConnectionFailListener.Status status = ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED;

					ConnectionFailListener.ConnectionFailEvent e =  mWifiDevice.getTransport().newFailEvent(status);

					mWifiDevice.dispatchEvent(e);
				}
			}
		}
	}
}
