/*
 * Carries GoIP requests and responses over one GATT service: requests are written to TX_CHAR, and
 * replies come back on RX_CHAR as chunks whose first byte is the payload length, read again and
 * again until the listeners say they are done. init_internal must run first, because it stores the
 * GoIP device and installs a GoIPInit factory on a clone of the BLE config. After that, every
 * connect runs GoIPInit, which negotiates the MTU, may test it with a padded write, enables RX
 * notifications and drains stale RX data. The static sMtuSize and m_doMtuTest are shared by every
 * instance in the process, so a fallback chosen on one connection carries over to later ones.
 */
package com.cyritro.gattoip;

import android.util.Log;

import app.ui.util.MathUtils;

import com.cyritro.gattoip.packet.CommandRequest;
import com.cyritro.gattoip.packet.GetIdListener;
import com.cyritro.gattoip.packet.GetIdRequest;
import com.cyritro.gattoip.packet.GetIdResponse;
import com.cyritro.gattoip.packet.GoIPRequest;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.packet.IdentifyRequest;
import com.cyritro.gattoip.packet.P_ResponseFactory;
import com.cyritro.gattoip.packet.ResponseListener;
import com.cyritro.gattoip.util.Percent;
import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleDeviceConfig;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BleNotify;
import com.cyritro.sweetblue.BleRead;
import com.cyritro.sweetblue.BleTransaction;
import com.cyritro.sweetblue.BleWrite;
import com.cyritro.sweetblue.DeviceConnectListener;
import com.cyritro.sweetblue.DeviceReconnectFilter;
import com.cyritro.sweetblue.NotificationListener;
import com.cyritro.sweetblue.ReadWriteListener;
import com.cyritro.sweetblue.ReconnectFilter;
import com.cyritro.sweetblue.defaults.DefaultDeviceReconnectFilter;
import com.cyritro.sweetblue.utils.Interval;
import com.cyritro.sweetblue.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class P_GoIPBleTransport extends PA_GoIPTransport
{
	/**
	 * TX_CHAR is only written and RX_CHAR is only read or subscribed, all under this service.
	 */
	private static final UUID GOIP_SERVICE	= UUID.fromString("47495078-0001-491E-B9A4-F85CD01C3698");
	private static final UUID TX_CHAR		= UUID.fromString("47495078-0002-491E-B9A4-F85CD01C3698");
	private static final UUID RX_CHAR		= UUID.fromString("47495078-0003-491E-B9A4-F85CD01C3698");
	/**
	 * These shared templates are copied with new BleRead(...) or new BleWrite(...) before each
	 * use, so a listener is never set on the static instances themselves.
	 */
	private static final BleRead m_bleRead	= new BleRead(GOIP_SERVICE, RX_CHAR);
	private static final BleWrite m_bleWrite = new BleWrite(GOIP_SERVICE, TX_CHAR);
	/**
	 * Cleared only when an MTU test write fails with a status other than TIMED_OUT; after that,
	 * GoIPInit.start skips the test for every device.
	 */
	private static boolean m_doMtuTest = true;
	/**
	 * The default BLE ATT MTU; when start sees this cached value it skips negotiation entirely.
	 */
	private static final int FALLBACK_MTU = 23;
	/**
	 * Null until a connection settles on an MTU, either the tested size, the configured size or
	 * FALLBACK_MTU.
	 */
	private static Integer sMtuSize;

	final BleDevice m_device_ble;
	private Interval m_cachedDelay;
	private GoIPDevice m_device_goip;
	/**
	 * Set by a failed MTU test just before disconnecting, so the DISCONNECTED handler reconnects
	 * instead of reporting a drop, and the reconnect filter keeps quiet about the failure.
	 */
	private boolean m_reconnectingForMtu;

	
	P_GoIPBleTransport(BleDevice device)
	{
		m_device_ble = device;
	}

	private interface MtuTestListener
	{
		void onMtuTest(boolean foundMax);
	}

	@Override public final boolean connect_transport()
	{
		// The superclass decides whether to retry; a final failure is dispatched only when it is
		// not part of the deliberate MTU reconnect.
		m_device_ble.setListener_Reconnect(new DefaultDeviceReconnectFilter(3, 3)
		{
			@Override public ReconnectFilter.ConnectFailPlease onConnectFailed(DeviceReconnectFilter.ConnectFailEvent e)
			{
				ReconnectFilter.ConnectFailPlease please = super.onConnectFailed(e);

				if (please.isRetry() == false && !m_reconnectingForMtu)
				{
					dispatchConnectionFailEvent(e);
				}

				return please;
			}
		});

		// Uses the GoIPInit factory installed by init_internal, so this path runs the full MTU and
		// notification setup; true means only that the connect was started.
		m_device_ble.connect(m_device_ble.getConfig().defaultInitFactory.newInitTxn());

		return true;
	}

	@Override public final void disconnect()
	{
		m_device_ble.disconnect();
	}

	@Override public final MethodResult getId(final GetIdListener listener)
	{
		return connect_private(new Runnable()
		{
			@Override public void run()
			{
				// One listener handles both the write result and every follow-up read, because it
				// passes itself to each new BleRead, and its buffer and fullSize persist across
				// those reads.
				BleWrite write	 = new BleWrite(m_bleWrite).setBytes(new GetIdRequest().buildPacket(m_device_goip)).setReadWriteListener(new ReadWriteListener()
				{
					final P_ByteBuffer buff = new P_ByteBuffer();
					int fullSize = 0;

					@Override public final void onEvent(ReadWriteEvent e)
					{
						GetIdResponse response = null;

						// Only chunks with a nonzero second byte equal to 0xCE are parsed; any
						// other event skips straight to the disconnect without notifying the
						// listener.
						if (e.data().length > 1 && e.data()[1] == (byte) 0xCE)
						{
							int size = e.data()[0] & 0xFF;

							if (size != 0)
							{
								// Only the first chunk carries the total length, in bytes 7 to 10.
								if (buff.length() == 0)
								{
									byte[] fullSizeBytes = Arrays.copyOfRange(e.data(), 7, 11);
									fullSize = MathUtils.bytesToInt(fullSizeBytes);
								}

								// Every chunk is compared with the total read from the first chunk.
								if (buff.length() + size < fullSize)
								{
									// Example: with fullSize 40 and chunks of size 19, 0+19 and
									// 19+19 are below 40 and trigger reads, while 38+19 is not, so
									// the third chunk is appended and the response is built.
									buff.append(Arrays.copyOfRange(e.data(), 1, size + 1));
									final BleRead read = new BleRead(m_bleRead).setReadWriteListener(this);
									m_device_ble.read(read);
									return;
								}
							}

							// A zero size appends nothing and finishes at once with whatever has
							// already been buffered.
							buff.append(Arrays.copyOfRange(e.data(), 1, size + 1));

							if (e.wasSuccess())
							{
								response	= P_ResponseFactory.newGetIdResponse(buff.bytesAndClear());
							}
							else
							{
								// A failed read still produces a response, built from an empty
								// array, so the listener always hears back once a marked chunk
								// arrives.
								response	= P_ResponseFactory.newGetIdResponse(new byte[0]);
							}

							if( listener != null )
							{
								listener.onEvent(response);
							}
						}

						// Runs after every event that does not continue reading, so each getId
						// call ends the connection.
						disconnect();
					}
				});

				m_device_ble.write(write);
			}
		}, new ConnectionFailListener() {
			@Override public void onEvent(ConnectionFailEvent e)
			{
				if ( listener != null )
				{
					listener.onConnectionFail();
				}
			}
		});
	}

	@Override public final MethodResult identify(final IdentifyListener listener)
	{
		return connect_private(new Runnable()
		{
			@Override public void run()
			{
				final IdentifyRequest request 	= new IdentifyRequest();
				final BleWrite write		 	= new BleWrite(m_bleWrite).setBytes(request.buildPacket(m_device_goip)).setReadWriteListener(new ReadWriteListener() {
					@Override public void onEvent(ReadWriteEvent e)
					{
						if(e.wasSuccess())
						{
							// The response is built from whatever data the write event carries;
							// the event is posted through the manager rather than called directly.
							m_device_goip.getManager().postEvent(listener, P_ResponseFactory.newIdentifyResponse(e.data()));
						}
						else
						{
							m_device_goip.getManager().postError(GoIPError.IDENTIFY_FAILED, "Write failed!");

							if ( listener != null )
							{
								listener.onError(IdentifyListener.IdentifyError.CONNECTION_FAIL);
							}
						}

						// Both outcomes end the connection.
						disconnect();
					}
				});
				m_device_ble.write(write);
			}
		}, new ConnectionFailListener() {
			@Override public void onEvent(ConnectionFailEvent e)
			{
				if ( listener != null )
				{
					listener.onError(IdentifyListener.IdentifyError.CONNECTION_FAIL);
				}
			}
		});
	}

	private void dispatchFailEvent(final DeviceConnectListener.ConnectEvent e)
	{
		// Converts the BLE failure status into the transport's own fail status before dispatching.
		dispatchConnectionFailEvent(newFailEvent(ConnectionFailListener.Status.fromBle(e.failEvent().status())));
	}

	@Override public final MethodResult connect_transport_private(final Runnable connectedAction)
	{
		// Already initialized: the caller can act at once and nothing is started here. This path
		// relies on init_internal having set m_device_goip, because the connect below calls its
		// manager.
		if (m_device_goip != null && m_device_goip.is(GoIPDeviceState.INITIALIZED))
		{
			return MethodResult.CONNECTED;
		}

		// Ensures connectedAction runs at most once even if more than one successful connect event
		// arrives.
		final AtomicBoolean hasrun = new AtomicBoolean(false);

		// MTUInit only negotiates the MTU; it does not enable notifications or drain RX as
		// GoIPInit does.
		m_device_ble.connect(null, new MTUInit(m_device_goip.getManager().getConfig().bleMtuSize), new DeviceConnectListener()
		{
			@Override public void onEvent(ConnectEvent e)
			{
				if (e.wasSuccess())
				{
					if (hasrun.compareAndSet(false, true))
					{
						connectedAction.run();
					}
				}
				else
				{
					Boolean overallRetry = getManager().getConfig().bleManagerConfig.connectFailRetryConnectingOverall;

					// An unset overall-retry setting counts as disabled.
					if (overallRetry == null)
					{
						overallRetry = false;
					}

					boolean retrying = e.isRetrying();
					final boolean connected = m_device_ble.is(BleDeviceState.CONNECTED);

					Log.e("+++", "ConnectFailed, is Retrying = " + retrying + ", is Connected = " + connected + ", overallRetry = " + overallRetry);

					// Example: retrying=true, connected=false waits for the retry; retrying=true,
					// connected=true with overallRetry=false reports failure now; retrying=false
					// always reports.
					if (!retrying || (connected && !overallRetry))
					{
						dispatchFailEvent(e);
					}
				}
			}
		});

		// SUCCESS means the connect was started; connectedAction runs later from the listener.
		return MethodResult.SUCCESS;
	}

	final void doSend(byte[] data)
	{

		// A null or empty payload posts EMPTY_DATA, and a device that is not initialized posts
		// NOT_CONNECTED; neither case writes anything.
		if(data != null && data.length != 0)
		{
			if(m_device_ble.is(BleDeviceState.INITIALIZED))
			{
				final BleWrite write = new BleWrite(m_bleWrite).setBytes(data).setReadWriteListener(new ReadWriteListener() {
					@Override public void onEvent(ReadWriteEvent e)
					{
						if(e.wasSuccess())
						{
							// A reply is read only after the request write succeeds.
							readWholePacket();
						}
						else
						{
							dispatchReadWriteFailEvent();
							m_device_goip.getManager().postError(GoIPError.SEND_WRITE_FAILED, e.status().toString());
						}
					}
				});

				m_device_ble.write(write);
			}
			else
			{
				m_device_goip.getManager().postError(GoIPError.NOT_CONNECTED, "");
			}
		}
		else
		{
			m_device_goip.getManager().postError(GoIPError.EMPTY_DATA, "");
		}
	}

	public BleDevice getBleDevice()
	{
		return m_device_ble;
	}

	@Override public final void send(byte[] data, byte[] forPairingOnly)
	{
		// The pairing-only bytes are not used by this transport.
		doSend(data);
	}

	@Override void prePairingSend(GoIPRequest request, ResponseListener listener)
	{
		// Nothing to do here.
	}

	private TransportListener.ReceiveResult processBleData(byte[] data)
	{
		if (m_transportStateManager.is(GoIPDeviceState.PAIRING))
		{
			m_device_goip.getManager().getLogger().e("GoIPPairing", "Received Read onEvent() with data " + Arrays.toString(data));
		}
		// Empty data, or a zero length byte, yields DONE_READING without dispatching anything to
		// listeners.
		if (data.length != 0)
		{
			// First byte holds the payload length
			int size = data[0] & 0xFF;

			if (size >= 1)
			{
				// Takes the bytes after the length byte; Arrays.copyOfRange pads with zeros if
				// size runs past the end of data.
				final byte[] payload = Arrays.copyOfRange(data, 1, size + 1);
				TransportListener.ReceiveResult receiveResult = dispatchDataReceivedEvent(payload);

				if (m_device_goip.is(GoIPDeviceState.PAIRING))
				{
					m_device_goip.getManager().getLogger().e("GoIPPairing", "[BLE] Result of processing BLE packet is " + receiveResult.name());
				}

				// Only the readMore flag of the listeners' result is passed on, collapsed to
				// either CONTINUE_READING or DONE_READING.
				if (receiveResult.readMore())
				{
					return TransportListener.ReceiveResult.CONTINUE_READING;
				}
				else
				{
					return TransportListener.ReceiveResult.DONE_READING;
				}
			}
			else
			{
				m_device_goip.getManager().getLogger().e("GoIPPairing", "[BLE] Result of processing BLE packet is " + TransportListener.ReceiveResult.DONE_READING);
				return TransportListener.ReceiveResult.DONE_READING;
			}
		}
		else
		{
			m_device_goip.getManager().getLogger().e("GoIPPairing", "[BLE] Result of processing BLE packet is " + TransportListener.ReceiveResult.DONE_READING);
			return TransportListener.ReceiveResult.DONE_READING;
		}
	}

	private void readWholePacket()
	{
		final BleRead read = new BleRead(m_bleRead).setReadWriteListener(new ReadWriteListener()
		{
			int msgSize = 0;
			int curBytes = 0;
			ByteBuffer buffer;
			boolean retried = false;

			private void nullOut()
			{
				msgSize = 0;
				curBytes = 0;
				buffer = null;
			}

			@Override public final void onEvent(ReadWriteEvent e)
			{
				// A success resets the retry flag, so each failure in a chain gets its own single
				// retry.
				if (e.wasSuccess())
				{
					retried = false;
					TransportListener.ReceiveResult readResult = processBleData(e.data());

					// The chain stops as soon as a chunk's listeners report they need no more
					// data.
					if( readResult.readMore() )
					{
						BleRead read = new BleRead(m_bleRead).setReadWriteListener(this);
						m_device_ble.read(read);
					}
				}
				else if (retried)
				{
					// A second consecutive failure ends the read, then reports it both as a
					// transport event and as a manager error.
					retried = false;
					dispatchReadWriteFailEvent();
					m_device_goip.getManager().postError(GoIPError.SEND_READ_FAILED, e.status().toString());
				}
				else
				{
					// Retry a failed read once before giving up
					retried = true;
					BleRead read = new BleRead(m_bleRead).setReadWriteListener(this);
					m_device_ble.read(read);
				}
			}
		});

		m_device_ble.read(read);
	}

	public final void disconnectWhenReady()
	{
		// The listener is removed first so that no late notification starts a new read chain
		// during the disconnect.
		m_device_ble.setListener_Notification(null);
		m_device_ble.disconnectWhenReady();
	}

	@Override public final int getMtu()
	{
		return m_device_ble.getMtu();
	}

	@Override public final int getRssi()
	{
		return m_device_ble.getRssi();
	}

	@Override public final Percent getRssiPercent()
	{
		return Percent.fromDouble(m_device_ble.getRssiPercent().toDouble());
	}

	@Override public final int getStateMask()
	{
		// A device that was never attached or that the manager no longer holds reports
		// undiscovered and disconnected, whatever the BLE state.
		if( m_device_goip == null || !m_device_goip.getManager().hasDevice(m_device_goip) )
		{
			return GoIPDeviceState.UNDISCOVERED.or(GoIPDeviceState.DISCONNECTED);
		}

		return GoIPDeviceState.bitsFromBle(m_device_ble.getStateMask());
	}

	@Override public final GoIPTransportType getTransportType()
	{
		return GoIPTransportType.BLE;
	}

	@Override public final void init_internal(GoIPDevice device)
	{
		this.m_device_goip = device;

		// The factory is set on a clone and then applied with setConfig, so only this BLE device
		// gets GoIPInit.
		BleDeviceConfig config = m_device_ble.getConfig().clone();
		config.defaultInitFactory = new BleDeviceConfig.InitTransactionFactory<GoIPInit>()
		{
			@Override public GoIPInit newInitTxn()
			{
				// A new GoIPInit is built for each connect, using the configured MTU.
				return new GoIPInit(m_device_goip, P_GoIPBleTransport.this, m_device_goip.getManager().getConfig().bleMtuSize);
			}
		};
		m_device_ble.setConfig(config);
		m_device_ble.setListener_State(new com.cyritro.sweetblue.DeviceStateListener()
		{
			@Override public void onEvent(StateEvent e)
			{
				if (e.didEnter(BleDeviceState.DISCONNECTED))
				{
					// Drops that happen during short-term reconnects, BLE retries or the MTU
					// reconnect do not fire a disconnected event.
					if( e.device().is(BleDeviceState.RECONNECTING_SHORT_TERM) || e.device().is(BleDeviceState.RETRYING_BLE_CONNECTION) || m_reconnectingForMtu)
					{
						if( m_reconnectingForMtu )
						{
							// The flag is cleared before reconnecting so the next disconnect is
							// reported normally.
							m_reconnectingForMtu = false;
							connect(getConnectionFailListener());
						}
						else
						{
							// Outside the MTU case, only the state bits change: the device is
							// marked disconnected and pairing and init are cleared.
							m_transportStateManager.add_noOpposing(GoIPDeviceState.DISCONNECTED).removeAll(GoIPDeviceState.PAIRED, GoIPDeviceState.PAIRING, GoIPDeviceState.INITIALIZED);
						}
					}
					else
					{
						dispatchDisconnectedEvent();
					}
				}
				else if (e.didEnter(BleDeviceState.CONNECTED))
				{
					// Any completed connect ends an MTU reconnect cycle.
					m_reconnectingForMtu = false;
					dispatchConnectedEvent();
				}
				else if( e.didEnter(BleDeviceState.CONNECTING_OVERALL) )
				{
					onConnectingOverall();
				}
				else if( e.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM) )
				{
					// Pairing and init state are wiped because they do not survive the link loss;
					// the pairing manager is told as well.
					m_device_goip.onReconnectAttempt(P_GoIPBleTransport.this);
					m_transportStateManager.add_noOpposing(GoIPDeviceState.DISCONNECTED).removeAll(GoIPDeviceState.PAIRED, GoIPDeviceState.PAIRING, GoIPDeviceState.INITIALIZED);
					if( m_pairMgr != null )
					{
						m_pairMgr.onTransportDisconnect();
					}
				}
				else if( e.didExit(BleDeviceState.RECONNECTING_SHORT_TERM) )
				{
					// The outcome of a short-term reconnect is reported as a connect or a
					// disconnect.
					if( e.device().is(BleDeviceState.CONNECTED) )
					{
						dispatchConnectedEvent();
					}
					else
					{
						dispatchDisconnectedEvent();
					}
				}
			}
		});
		m_device_ble.setListener_Notification(new NotificationListener()
		{
			@Override public void onEvent(NotificationEvent e)
			{
				if (e.type().isNativeNotification())
				{
					// An empty notification starts a full read; otherwise the notified chunk is
					// processed first and reading continues only if listeners ask for more.
					if( e.data().length < 1  || processBleData(e.data()).readMore() )
					{
						readWholePacket();
					}
				}
			}	
		});
	}

	final boolean refreshGatt()
	{
		return Utils.refreshGatt(m_device_ble.getNativeGatt());
	}

	@Override public final boolean isNull()
	{
		return false;
	}

	static final class MTUInit extends BleTransaction.Init
	{
		private final int mtuSize;

		MTUInit(int mtu)
		{
			this.mtuSize = mtu;
		}

		@Override public final void start()
		{
			// MTU negotiation needs Android 5.0 or later; older versions finish the transaction at
			// once.
			if (Utils.isLollipop())
			{
				getDevice().negotiateMtu(mtuSize, new ReadWriteListener()
				{
					@Override public void onEvent(ReadWriteEvent e)
					{
						// Succeeds whatever the negotiation result, so a failed MTU request never
						// blocks the connect.
						succeed();
					}
				});
			}
			else
			{
				succeed();
			}
		}
	}

	/**
	 * Order of steps: start negotiates the MTU, then may test it, then doNotificationEnabling,
	 * then clearReadBuffer, which calls succeed; any fail() reaches onEnd.
	 */
	static final class GoIPInit extends BleTransaction.Init
	{
		private final int mtuSize;
		private final GoIPDevice mGoipDevice;
		private final P_GoIPBleTransport m_transport;

		GoIPInit(final GoIPDevice device, final P_GoIPBleTransport transport, final int mtuSize)
		{
			this.mtuSize		= mtuSize;
			this.mGoipDevice	= device;
			this.m_transport	= transport;
		}

		/**
		 * Keeps reading from the device until it reports an empty packet.
		 */
		private void clearReadBuffer(final BleDevice device)
		{
			final BleRead read = new BleRead(m_bleRead).setReadWriteListener(new ReadWriteListener() {
				@Override public void onEvent(ReadWriteEvent e)
				{
					if (e.wasSuccess())
					{
						// An empty read or a zero length byte means RX holds nothing stale;
						// anything else is discarded and read again.
						if (e.data().length == 0 || e.data()[0] == 0)
						{
							succeed();
						}
						else
						{
							clearReadBuffer(device);
						}
					}
					else
					{
						fail();
					}
				}
			});

			device.read(read);
		}

		private void doNotificationEnabling(final BleDevice device)
		{

			BleNotify notify = new BleNotify(GOIP_SERVICE, RX_CHAR);

			notify.setNotificationListener(new NotificationListener()
			{
				@Override
				public void onEvent(NotificationEvent e)
				{
					// Stale RX data is drained only after notifications are enabled; an enable
					// failure fails the whole init.
					if (e.type() == Type.ENABLING_NOTIFICATION && e.wasSuccess())
					{

						if (!device.is(BleDeviceState.INITIALIZED) && mGoipDevice != null)
						{
							mGoipDevice.is(GoIPDeviceState.RECONNECTING);
						}

						clearReadBuffer(device);
					}
					else
					{
						fail();
					}
				}
			});

			device.enableNotify(notify);

		}

		private void testMtuSize(BleDevice device, final int mtuSize, final MtuTestListener listener)
		{
			// The length of an empty GetId packet gives the framing overhead to subtract.
			int packetSize = new GetIdRequest().buildPacket(null).length;

			// Pad a GetId request with random bytes so the whole packet fills the MTU
			byte[] data = new byte[mtuSize - packetSize];
			Random rand = new Random();
			rand.nextBytes(data);
			CommandRequest req = new GetIdRequest(data);
			BleWrite write = new BleWrite(m_bleWrite).setBytes(req.buildPacket(null)).setReadWriteListener(new ReadWriteListener()
			{
				@Override public void onEvent(ReadWriteEvent e)
				{
					boolean success = e.wasSuccess();
					if (success)
					{
						BleRead read = new BleRead(m_bleRead).setReadWriteListener(new ReadWriteListener()
						{
							@Override public void onEvent(ReadWriteEvent e)
							{
								// Any read result after the write counts as a pass and caches the
								// tested size.
								sMtuSize = mtuSize;
								if (listener != null)
								{
									listener.onMtuTest(true);
								}
							}
						});
						device.read(read);
					}
					else
					{
						boolean reconnect = true;
						// A timeout only posts an error and keeps future tests enabled; any other
						// failure disables tests for all devices.
						if (e.status() == ReadWriteListener.Status.TIMED_OUT)
						{
							mGoipDevice.getManager().postError(GoIPError.MTU_FALSE_POSITIVE, "");
							mGoipDevice.getManager().getLogger().e("MtuTest", "MTU test write timed out. Assuming this phone has the MTU bug, will now disconnect and request MTU of 50.");
						}
						else
						{
							m_doMtuTest = false;
							mGoipDevice.getManager().getLogger().e("MtuTest", "MTU test write failed with status: " + e.status().name());
						}

						// The next GoIPInit.start sees 23 and skips negotiation.
						sMtuSize = FALLBACK_MTU;

						if( !success && listener != null )
						{
							listener.onMtuTest(success);
						}
						if( m_transport != null )
						{
							// With the flag set, the DISCONNECTED handler reconnects instead of
							// reporting a drop.
							m_transport.m_reconnectingForMtu = reconnect;
							m_transport.disconnect();
						}
						else
						{
							mGoipDevice.disconnect();
						}
					}

				}
			});

			device.write(write);
		}

		@Override protected void onEnd(EndReason reason)
		{
			if( reason == EndReason.FAILED )
			{
				// A failed init disconnects and is reported as INIT_TXN_FAILED.
				mGoipDevice.disconnect();
				ConnectionFailListener.ConnectionFailEvent event = mGoipDevice.newEvent(ConnectionFailListener.Status.INIT_TXN_FAILED, GoIPTransportType.BLE);

				mGoipDevice.m_transport.dispatchConnectionFailEvent(event);
			}
		}

		@Override
		public final void start()
		{
			// Example: with 185 configured and nothing cached, realSize is 185; after a fallback
			// it is 23.
			final int realSize = sMtuSize == null ? mtuSize : sMtuSize;

			if (Utils.isLollipop())
			{
				if (realSize != FALLBACK_MTU)
				{
					getDevice().negotiateMtu(realSize, new ReadWriteListener()
					{
						@Override
						public void onEvent(final ReadWriteEvent event)
						{
							if( !event.wasSuccess() )
							{
								if( mGoipDevice != null )
								{
									// Only a timeout on a first negotiation, with nothing cached
									// yet, falls back: it caches 23, disconnects and calls start
									// again, which then goes straight to notification enabling.
									if (sMtuSize == null && event.status() == ReadWriteListener.Status.TIMED_OUT)
									{
										sMtuSize = FALLBACK_MTU;
										getDevice().disconnect();
										mGoipDevice.getManager().postError(GoIPError.FAILED_TO_SET_MTU, event.status().toString());
										mGoipDevice.getManager().getLogger().e("BleTransport", "Request to change MTU size failed with due to a time out. Retrying with MTU size of " + FALLBACK_MTU + "...");
										start();
										return;
									}

									// Other negotiation failures are reported, but setup continues
									// at whatever MTU the link has.
									mGoipDevice.getManager().postError(GoIPError.FAILED_TO_SET_MTU, event.status().toString());
									mGoipDevice.getManager().getLogger().e("BleTransport", "Request to change MTU size failed with status: " + event.status());
								}
								doNotificationEnabling(getDevice());
							}
							else if( m_doMtuTest && (sMtuSize == null || mtuSize >= 50) )
							{
								// The test runs only while tests are enabled and either no size is
								// cached or the configured size is at least 50, and it tests the
								// size the stack reported.
								mGoipDevice.getManager().getLogger().d("BleTransport", "MTU size negotiated, testing write with MTU size of " + event.mtu());

								if( com.cyritro.gattoip.util.Interval.isEnabled(mGoipDevice.getManager().getConfig().mtuNegotiationDelay))
								{
									try
									{
										// Blocks the calling thread for the configured delay; an
										// interrupt just ends the wait early.
										Thread.sleep(mGoipDevice.getManager().getConfig().mtuNegotiationDelay.millis());
									}
									catch (Exception e)
									{

									}

								}
								// The test itself is posted to the manager's update loop after a
								// further 500 ms.
								mGoipDevice.getManager().postToUpdateDelayed(new Runnable()
								{
									@Override public void run()
									{
										testMtuSize(getDevice(), event.mtu(), new MtuTestListener()
										{
											@Override public void onMtuTest(boolean foundMax)
											{
												// Nothing is done for a false result, because the
												// failure path has already started the disconnect
												// and reconnect.
												if( foundMax )
												{
													doNotificationEnabling(getDevice());
												}
											}
										});
									}
								}, 500);
							}
							else
							{
								if( sMtuSize == null )
								{
									// When the test is skipped, the first successful negotiation
									// caches the configured size, not the reported one.
									sMtuSize = mtuSize;
								}

								doNotificationEnabling(getDevice());
							}
						}
					});
				}
				else
				{
					// A cached fallback size needs no negotiation.
					doNotificationEnabling(getDevice());
				}

			}
			else
			{
				// Before Android 5.0 the MTU cannot be changed, so setup goes straight to
				// notifications.
				doNotificationEnabling(getDevice());
			}
		}
	}
}
