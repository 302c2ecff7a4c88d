package com.cyritro.gattoip;

import android.text.TextUtils;
import android.util.Log;

import app.crypto.DerivedCoin;

import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.cyritro.gattoip.packet.AddPairingListener;
import com.cyritro.gattoip.packet.AddPairingRequest;
import com.cyritro.gattoip.packet.CliListener;
import com.cyritro.gattoip.packet.CommandListener;
import com.cyritro.gattoip.packet.CommandRequest;
import com.cyritro.gattoip.packet.CommandResponse;
import com.cyritro.gattoip.packet.GetIdListener;
import com.cyritro.gattoip.packet.GetIdRequest;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.GoIPRequest;
import com.cyritro.gattoip.packet.GoIPResponse;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.packet.IdentifyRequest;
import com.cyritro.gattoip.packet.LogGetConfigurationListener;
import com.cyritro.gattoip.packet.LogGetConfigurationRequest;
import com.cyritro.gattoip.packet.LogMessageListener;
import com.cyritro.gattoip.packet.LogSetConfigurationListener;
import com.cyritro.gattoip.packet.LogSetConfigurationRequest;
import com.cyritro.gattoip.packet.LogSetConfigurationResponse;
import com.cyritro.gattoip.packet.MasterPairingResult;
import com.cyritro.gattoip.packet.MasterPairingResultListener;
import com.cyritro.gattoip.packet.P_DiscoveryListener;
import com.cyritro.gattoip.packet.P_DiscoveryRequest;
import com.cyritro.gattoip.packet.P_DiscoveryResponse;
import com.cyritro.gattoip.packet.P_NotifyParser;
import com.cyritro.gattoip.packet.P_PacketUtils;
import com.cyritro.gattoip.packet.P_ReadWriteRequest;
import com.cyritro.gattoip.packet.P_ResponseFactory;
import com.cyritro.gattoip.packet.ReadListener;
import com.cyritro.gattoip.packet.ReadRequest;
import com.cyritro.gattoip.packet.ReadResponse;
import com.cyritro.gattoip.packet.RemovePairingListener;
import com.cyritro.gattoip.packet.RemovePairingResponse;
import com.cyritro.gattoip.packet.ResponseListener;
import com.cyritro.gattoip.packet.StartBleScanListener;
import com.cyritro.gattoip.packet.StartBleScanRequest;
import com.cyritro.gattoip.packet.StartBleScanResponse;
import com.cyritro.gattoip.packet.StopBleScanListener;
import com.cyritro.gattoip.packet.StopBleScanRequest;
import com.cyritro.gattoip.packet.StopBleScanResponse;
import com.cyritro.gattoip.packet.WifiGetConfigListener;
import com.cyritro.gattoip.packet.WifiGetConfigRequest;
import com.cyritro.gattoip.packet.WifiScanResultListener;
import com.cyritro.gattoip.packet.WifiSetConfigListener;
import com.cyritro.gattoip.packet.WifiSetConfigRequest;
import com.cyritro.gattoip.packet.WriteListener;
import com.cyritro.gattoip.packet.WriteRequest;
import com.cyritro.gattoip.util.GoIPListener;
import com.cyritro.gattoip.util.Interval;
import com.cyritro.gattoip.util.Percent;
import com.cyritro.gattoip.util.State;
import com.cyritro.gattoip.util.Utils_String;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public class GoIPDevice
{
	private static final String TAG = "GoIPDevice";
	
	/**
	 * This is a special device for use internally only, in cases when a null {@link GoIPDevice} instance is required.
	 */
	public final static GoIPDevice NULL = new GoIPDevice(GoIPManager.get(), new P_GoIPTransport_Null(), "", "NULL");
	
	private final GoIPManager m_mngr;
	private final Map<GoIPTransportType, PA_GoIPTransport> m_transportMap;
	private final AtomicReference<String> m_pairingId;
	
	PA_GoIPTransport m_transport;
	
    private GoIPManagerConfig.InitFactory m_initTxnFactory;
	
	private String m_deviceName;
	private Set<GoIPAccessory> m_database;
	private Stack<DeviceStateListener> m_stateListenerStack;
	private final Stack<ConnectionFailListener> mConnectionFailStack;

	private TransportDetectionListener m_transportDetectionListener;
	
	private final P_GoIPDeviceStateManager m_stateManager;
	private final LinkedList<Send> m_sendQueue;
	private boolean processingSend = false;
	private boolean gotReadWriteFail = false;
	private final P_GoIPConnectionManager m_connectionMgr;
	private UpdateListener mUpdateListener;
	private Map<Long, AddBehavior> mAddBehaviorMap;
				
	private Set<UuidMapEntry> mServiceIidSet;
	private P_CharacteristicMap m_charIidMap;

	private long m_aid = 1;
	
	private long m_lastActivityTime;
	
	private String m_setupPassword = "000-99-000";
	
	private final ArrayList<WifiNetworkInfo> mNetworks;
	private final ArrayList<BleDeviceInfo> mBleDevices;

	private NotifyListener m_notifyListener;
	
	// So we can send updates without the user having to re-call methods to get the update
	private ReadListener m_readListener;
	private WriteListener m_writeListener;
	private CommandListener m_commandListener;
	private CliListener m_cliListener;
	private P_OtaStatusListener mOtaStatusListener;
	private WifiScanResultListener m_wifiScanListener;
	private BleScanResultListener m_bleScanListener;
	private MasterPairingResultListener m_masterPairingResultListener;
	
	private TransportDetectionListener.ConnectedAction mConnectAction;
	private GoIPTransportType mSwitchToTransportType;
	
	private P_FirmwareManager mFirmwareManager;
	
	// Just a variable to hold data for the duration of the send, if the 'send' is async
	private Send send;
	
	// Optional checker deciding which optional features this device supports
	private OptionalFeatureChecker m_optionalFeatureChecker = null;
	
	// Incoming data that may span several reads
	private ReceivedInfo m_ReceivedInfo = null;
	
	/**
	 * A NULL transport is never stored in m_transportMap.
	 */
	GoIPDevice(GoIPManager mngr, PA_GoIPTransport transport, String pairingId, String name)
	{
		if (mngr == null)
		{
			mngr = GoIPManager.get();
		}
		
		m_mngr = mngr;

		m_transportMap = new HashMap<>();

		if(transport.getTransportType() != GoIPTransportType.NULL)
		{
			m_transportMap.put(transport.getTransportType(), transport);
		}
		
		m_pairingId = new AtomicReference<>(pairingId);
		m_transport = transport;
		
		// init gets this before the fields below are assigned, so m_stateManager, m_sendQueue and
		// the other collections are still null at that point. getInitTxn reads only
		// m_initTxnFactory and m_mngr.
		m_transport.init(this, getInitTxn());
		
		m_deviceName = name;
		m_stateManager = new P_GoIPDeviceStateManager();
		m_sendQueue = new LinkedList<>();
		m_connectionMgr = new P_GoIPConnectionManager(this);
		m_stateListenerStack = new Stack<>();
		mServiceIidSet = new HashSet<>();
		m_charIidMap = new P_CharacteristicMap();
		mNetworks = new ArrayList<>(0);
		mBleDevices = new ArrayList<>(0);
		mFirmwareManager = new P_FirmwareManager(this);
		// This overrides the useProximity field initializer, which runs before the constructor
		// body.
		useProximity = mngr.getConfig().useBleProximityWhenPairing;
		mConnectionFailStack = new Stack<>();
	}
	
	/**
	 * Runs on the update thread, since send posts it there. Writes go through doWriteCheck, which
	 * may reject the new write (null, not queued) or drop an older queued one.
	 */
	private void addToQueue(final GoIPRequest request, final ResponseListener listener)
	{
		final Send send;

		if (request instanceof WriteRequest)
		{
			send = doWriteCheck(request, listener);
		}
		else
		{
			send = new Send(request, listener);
		}

		if (send != null)
		{
			synchronized (sendLock)
			{
				m_sendQueue.add(send);
			}
		}
	}

	/**
	 * Same timeout rule for the transport's own current send, which lives outside m_sendQueue. The
	 * listener is called before the send is cleared.
	 */
	private void checkPairingSendTimeOut(long time)
	{
		Send send = m_transport.getCurrentSend();
		if (send != null)
		{
			if (send.timeStamp() != null)
			{
				if (send.timeStamp() + getManager().getConfig().sendTimeout <= time)
				{
					if (send.listener != null)
					{
						send.listener.onEvent(buildResponsePacket(send.request.getType(), null, new byte[0]).setError(GoIPPacket.Error.TIMED_OUT));
					}
					m_transport.clearCurrentSend();
				}
			}
		}
	}
	
	/**
	 * Rebuilds one message that may arrive over several reads. A null or finished ri starts a new
	 * message from the header in data; otherwise data is added to ri. Example: the header gives
	 * 100 bytes and the first read is 60, so curSize is 60 and the message is not done. A second
	 * read of 60 makes curSize 120, marks it done, and keeps only the first 40 bytes of that read.
	 * The method is static synchronized, so every device shares one class-level lock for this.
	 */
	static synchronized ReceivedInfo checkReceivedData(ReceivedInfo ri, byte[] data)
	{
		ReceivedInfo info;
		if(ri == null || ri.isDone)
		{
			info = readSizeTypeNotify(data);
		}
		else
		{
			ri.curSize += data.length;
			
			if(ri.curSize >= ri.totalSize)
			{
				ri.isDone = true;
				
				if(ri.curSize > ri.totalSize)
				{
					// An overflowing read is added already trimmed by clampData, and the early
					// return skips the full append below. An exact fit (curSize == totalSize)
					// falls through and appends the whole read.
					clampData(ri, data);
					return ri;
				}
			}
			else
			{
				ri.isDone = false;
			}
			
			ri.m_buffer.append(data);
			
			info = ri;
		}
		
		return info;
	}
	
	/**
	 * Times out only the queue head, and only once onUpdate has stamped it. Example: a sendTimeout
	 * of 10000 ms and a stamp of 5000 time out on the first tick at or after 15000. The listener
	 * gets an empty TIMED_OUT response before the head is removed.
	 */
	private void checkSendTimeOut(long time)
	{
		Send send = m_sendQueue.peekFirst();
		if (send != null)
		{
			if (send.timeStamp() != null)
			{
				if (send.timeStamp() + getManager().getConfig().sendTimeout <= time)
				{
					if (send.listener != null)
					{
						send.listener.onEvent(buildResponsePacket(send.request.getType(), null, new byte[0]).setError(GoIPPacket.Error.TIMED_OUT));
					}
					synchronized (sendLock)
					{
						m_sendQueue.poll();
					}
					processingSend = false;
				}
			}
		}
	}
	
	/**
	 * Appends only the bytes of data that fall within totalSize. Example: totalSize 100, curSize
	 * 120 and a 60-byte read give an overlap of 20, so the first 40 bytes are appended. When the
	 * overlap covers the whole read (usableSize < 1), nothing is appended.
	 */
	private static void clampData(ReceivedInfo info, byte[] data)
	{
		int overlap = info.curSize - info.totalSize;
		int usableSize = data.length - overlap;
		
		if(usableSize < 1)
		{
			return;
		}
		
		byte[] fixed = new byte[usableSize];
		System.arraycopy(data, 0, fixed, 0, fixed.length);
		info.m_buffer.append(fixed);
	}
	
	/**
	 * A result already in mBleDevices (by equals) is reported as updated; a new one is reported as
	 * found. An empty list reaches the listener as onDeviceFound(null). mBleDevices is emptied
	 * only by a successful stopBleScan.
	 */
	private void determineBleAddsAndUpdatesAndPostResults(ArrayList<BleDeviceInfo> devices)
	{
		if (devices != null)
		{
			int size = devices.size();
			for (int i = 0; i < size; i++)
			{
				final BleDeviceInfo info = devices.get(i);
				if (!mBleDevices.contains(info))
				{
					mBleDevices.add(info);
					getManager().postToMain(new Runnable()
					{
						@Override
						public void run()
						{
							// The listener is read when the runnable runs on main, so a
							// stopBleScan in between suppresses the callback.
							if (m_bleScanListener != null)
								m_bleScanListener.onDeviceFound(info);
						}
					});
				}
				else
				{
					getManager().postToMain(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_bleScanListener != null)
								m_bleScanListener.onDeviceUpdated(info);
						}
					});
				}
			}
			if (size == 0)
			{
				getManager().postToMain(new Runnable()
				{
					@Override
					public void run()
					{
						if (m_bleScanListener != null)
							m_bleScanListener.onDeviceFound(null);
					}
				});
			}
		}
	}
	
	/**
	 * Only networks not yet in mNetworks are reported, and nothing is removed here. mNetworks is
	 * emptied by a successful stopWifiScan.
	 */
	private void determineWifiAddsAndRemovalsAndPostResults(ArrayList<WifiNetworkInfo> networks)
	{
		if (networks != null)
		{
			int size = networks.size();
			for (int i = 0; i < size; i++)
			{
				if (!mNetworks.contains(networks.get(i)))
				{
					mNetworks.add(networks.get(i));
					final WifiNetworkInfo wifiInfo = networks.get(i);
					getManager().postToMain(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_wifiScanListener != null)
								m_wifiScanListener.onNetworkFound(wifiInfo);
						}
					});
				}
			}
		}
	}
	
	/**
	 * The queue is copied and emptied under sendLock, and the listeners are called after the lock
	 * is released. Queued requests fail with EXPLICIT_DISCONNECT when intentional, otherwise with
	 * IMPLICIT_DISCONNECT. The flush and the processingSend reset happen even when the result is
	 * NOT_CONNECTED.
	 */
	private MethodResult disconnect_private(boolean clearQueue, boolean intentional)
	{
		if(clearQueue == true)
		{
			ArrayList<Send> sends;
			synchronized (sendLock)
			{
				sends = new ArrayList<>(m_sendQueue);
				m_sendQueue.clear();
			}
			handleQueueCallbacksForDisconnect(sends, intentional);
		}
		
		processingSend = false;
		
		if(isAny(GoIPDeviceState.CONNECTED, GoIPDeviceState.CONNECTING_OVERALL, GoIPDeviceState.CONNECTING))
		{
			m_transport.disconnect();
			
			return MethodResult.SUCCESS;
		}
		else
		{
			return MethodResult.NOT_CONNECTED;
		}
	}
	
	private void doIoTPairCheck()
	{
		if(getTransportType() != GoIPTransportType.WIFI)
		{
			return;
		}
		
		if(m_mngr.getConfig().useIot == false)
		{
			return;
		}
		
		if(m_mngr.getConfig().autoPairIot == false)
		{
			return;
		}
		
		if(m_transport.m_pairMgr.needsIotPairing() == false)
		{
			return;
		}
		
		m_transport.m_pairMgr.doIoTPairing();
	}

	/**
	 * AddBehavior applies only to writes of exactly one iid. Once this device has its own map, the
	 * manager's map is not consulted at all, even for iids missing from the device map.
	 */
	private Send doWriteCheck(GoIPRequest request, ResponseListener listener)
	{
		WriteRequest writeRequest = (WriteRequest) request;
		if (P_PacketUtils.getWriteCount(writeRequest) == 1)
		{
			Map<Long, AddBehavior> behaviorMap = mAddBehaviorMap != null ? mAddBehaviorMap : getManager().getBehaviorMap();
			if (behaviorMap.size() > 0)
			{
				// Grab the one and only iid.
				long iid = P_PacketUtils.getIidsFromWriteRequest(writeRequest)[0];
				AddBehavior behavior = behaviorMap.get(iid);
				if (behavior != null)
				{
					if (behavior == AddBehavior.IGNORE_NEW)
					{
						if (listener != null)
						{
							listener.onEvent(buildResponsePacket(GoIPRequest.RequestType.WRITE, m_transport.m_pairMgr, new byte[0]).setError(GoIPPacket.Error.REMOVED_FROM_QUEUE));
						}
						return null;
					}
					else if (behavior == AddBehavior.REPLACE_OLD)
					{
						// With REPLACE_OLD, the first queued single write to the same iid is
						// dropped with REMOVED_FROM_QUEUE, and the new write is added at the end
						// of the queue.
						removeSingleWriteFromQueue(iid);
					}
				}
			}
		}
		return new Send(request, listener);
	}
	
	private void enableNotification(long aid, UUID serviceUuid, UUID characteristicUuid, boolean enable, WriteListener listener)
	{
		enableNotification(aid, getCharIid(serviceUuid, characteristicUuid), enable, listener);
	}
	
	/**
	 * Characteristics are keyed by their service's iid, so a char iid means something only
	 * together with that service iid.
	 */
	private void generateUuidMaps()
	{
		for(GoIPAccessory acc : m_database)
		{
			Iterable<GoIPService> servList = acc.getServices();
			
			for(GoIPService serv : servList)
			{
				UuidMapEntry uuidEntry = new UuidMapEntry(serv);
				mServiceIidSet.add(uuidEntry);
				
				for(GoIPCharacteristic chr : serv.getCharacteristics())
				{
					m_charIidMap.put(uuidEntry.iid, chr);
				}
			}
		}
	}
	
	private GoIPLogger getLogger()
	{
		return m_mngr.getLogger();
	}
	
	/**
	 * Peeks without removing. The head stays queued while in flight and leaves only on its
	 * response, a failure or a timeout. Returns null during PAIRING or RECONNECTING.
	 */
	private Send getNextSend()
	{
		if(is(GoIPDeviceState.PAIRING))
		{
			return null;
		}

		if (!is(GoIPDeviceState.RECONNECTING))
		{
			return m_sendQueue.peekFirst();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Empties the list it is given once every listener has been called.
	 */
	private void handleQueueCallbacksForDisconnect(ArrayList<Send> sends, boolean intentional)
	{
		for(Send s : sends)
		{
			if(s.listener != null)
			{
				GoIPResponse response = buildResponsePacket(s.request.getType(), m_transport.m_pairMgr, new byte[0]);
				response.setError(intentional == true ? GoIPPacket.Error.EXPLICIT_DISCONNECT : GoIPPacket.Error.IMPLICIT_DISCONNECT);
				s.listener.onEvent(response);
			}
		}
		
		sends.clear();
	}
	
	/**
	 * False whenever a send is in flight. A transport in PAIRED counts as waiting even with an
	 * empty queue; getNextSend then returns null and nothing is sent.
	 */
	private boolean hasTasksWaiting()
	{
		if(processingSend == true)
		{
			return false;
		}
		
		return m_sendQueue.size() > 0 || m_transport.m_transportStateManager.is(GoIPDeviceState.PAIRED);
	}
	
	/**
	 * The current transport can be removed only when isP2PDisconnect is set. The removed transport
	 * is disconnected after the map lock is released. Returns true even when no transport of that
	 * type was in the map.
	 */
	private boolean invalidateTransport_private(final GoIPTransportType type, final boolean isP2PDisconnect)
	{
		boolean isCurrentTransport = m_transport.getTransportType() == type;
		if(isP2PDisconnect == false && isCurrentTransport == true)
		{
			// Write error log
			getLogger().e(TAG, "Cannot invalidate the current transport type " + type + "!");
			return false;
		}

		PA_GoIPTransport trans;
		synchronized (transportMapLock)
		{
			trans = m_transportMap.remove(type);
		}

		if(trans != null)
		{
			trans.disconnect();
		}
		
		return true;
	}
	
	private boolean isCurrentTransport(PA_GoIPTransport trans)
	{
		return trans.getTransportType() == m_transport.getTransportType();
	}
	
	/**
	 * Refuses when a transport of the same type is connecting or connected. The new transport is
	 * not put in the map here; it goes to the manager as a NEW_TRANSPORT detection event.
	 */
	private void newTransport(final GoIPTransportType type, final Object config, Object notifyData)
	{
		if (hasTransport(type))
		{
			if (m_transportMap.get(type).m_transportStateManager.isAny(GoIPDeviceState.CONNECTING_OVERALL, GoIPDeviceState.CONNECTED))
			{
				// Log an error -- Can't add a new transport when a current one is active
				getLogger().e(TAG, "Tried to add " + type + " transport, when one already exists and is connected, or connecting!");
				return;
			}
		}
		
		PA_GoIPTransport trans = m_mngr.deviceMgr().newTransport(m_pairingId.get(), type, m_deviceName, config);
		
		TransportDetectionListener.TransportDetectionEvent event = new TransportDetectionListener.TransportDetectionEvent(this, TransportDetectionListener.Source.NEW_TRANSPORT, notifyData, trans);
		
		m_mngr.handleTransportDetected(event);
	}
	
	/**
	 * Multi-line messages are split into single lines. The stored log keeps only the newest
	 * m_logListSize lines, and a negative size turns trimming off. Example: 195 stored lines plus
	 * 10 new make 205, so the 5 oldest are dropped. The listener gets only this batch.
	 */
	private void onLogMessages(ArrayList<String> messages)
	{
		ArrayList<String> messagesCopy = new ArrayList<>();
		for (String message : messages)
		{
			String[] split = message.split("\n");
			for (String msg : split)
			{
				messagesCopy.add(msg);
			}
		}
		
		m_logList.addAll(messagesCopy);
		if(m_logListSize >= 0)
		{
			while(m_logList.size() > m_logListSize)
			{
				m_logList.removeFirst();
			}
		}
		
		getManager().postToMain(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_logMessageListener != null)
					m_logMessageListener.onNewMessages(messagesCopy);
			}
		});
	}
	
	private void onMasterPairingResult(MasterPairingResult result)
	{
		final MasterPairingResult finalResult = result;
		
		m_mngr.postToMain(new Runnable()
		{
			@Override
			public void run()
			{
				if(m_masterPairingResultListener != null)
				{
					m_masterPairingResultListener.onMasterPairingResult(finalResult);
				}
			}
		});
	}
	
	/**
	 * An empty packet counts as a failed send. The transport's current send and the queue head are
	 * dropped, and the head's listener gets an empty response with no error set.
	 */
	private MethodResult performSend(GoIPRequest request)
	{
		if(request instanceof P_ReadWriteRequest)
		{
			if(!((P_ReadWriteRequest) request).verifyReadWrite(this))
			{
				return MethodResult.NO_MATCHING_TARGET;
			}
		}
		
		if(request.buildPacket(this).length > 0)
		{
			m_transport.sendPacket(request.buildPacket(this));
			
			return MethodResult.SUCCESS;
		}
		else
		{
			getLogger().e(TAG, "Got empty packet for this send! SendClass: " + request.getClass().getSimpleName());
			
			Send send;
			m_transport.clearCurrentSend();
			synchronized (sendLock)
			{
				send = m_sendQueue.poll();
			}
			if(send != null)
			{
				final ResponseListener listener = send.listener;
				
				if(listener != null)
				{
					final GoIPResponse response = buildResponsePacket(request.getType(), m_transport.m_pairMgr, new byte[0]);
					
					listener.onEvent(response);
				}
			}
			
			return MethodResult.INTERNAL_FAILURE;
		}
	}
	
	/**
	 * Used when a request had no listener. Only CLI, COMMAND, READ and WRITE have catch-all
	 * listeners. Other types, including UNKNOWN for data with no queued send, are dropped.
	 */
	private void postCatchAllResponse(GoIPRequest.RequestType type, byte[] data)
	{
		GoIPListener listener = null;
		
		switch (type)
		{
			case CLI:	listener = m_cliListener != null 	? m_cliListener 	: null; 		break;
			case COMMAND:	listener = m_commandListener != null ? m_commandListener : null;		break;
			case READ: 		listener = m_readListener != null 	? m_readListener 	: null;			break;
			case WRITE: 	listener = m_writeListener != null 	? m_writeListener 	: null; 		break;
			default:		listener = null; /* Unknown Response */
		}
		
		if(listener != null)
		{
			getManager().postEvent(listener, buildResponsePacket(type, m_transport.m_pairMgr, data));
		}
	}
	
	private void postFailToListener(final ResponseListener listener, final GoIPResponse response)
	{
		if(listener != null)
		{
			m_mngr.postToMain(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.onEvent(response);
					}
				}
			});
		}
	}
	
	private void postReceivedEvent(Send send, byte[] data)
	{
		if(send != null)
		{
			if(send.listener != null)
			{
				getManager().postEvent(send.listener, buildResponsePacket(send.request.getType(), m_transport.m_pairMgr, data));
			}
			else
			{
				postCatchAllResponse(send.request.getType(), data);
			}
		}
		else
		{
			postCatchAllResponse(GoIPRequest.RequestType.UNKNOWN, data);
		}
	}
	
	/**
	 * Starts a new ReceivedInfo from the first read of a message. The first packed int is skipped
	 * and the second is used as the expected length. If the next byte equals 0x09, isType is set
	 * and the third value after that byte is kept as the notification type.
	 */
	private static synchronized ReceivedInfo readSizeTypeNotify(byte[] data)
	{
		MessageUnpacker unpacker = null;
		long notificationType = 0;
		int sizeType = 0;
		boolean isType = false;
		
		try
		{
			unpacker = MessagePack.newDefaultUnpacker(data);
			
			/* Size */ 						unpacker.unpackInt();
			/*SizeType*/ sizeType = unpacker.unpackInt();
			if(unpacker.unpackByte() == GoIPPacket.TYPE_NOTIFICATION)
			{
				isType = true;
				/*ContentType*/					unpacker.unpackLong();
				/*Status*/ 						unpacker.unpackBoolean();
				/*NotificationType*/notificationType = unpacker.unpackLong();
			}
		}
		catch(Exception e)
		{
			// Parse errors are only logged. The defaults then still produce a ReceivedInfo below.
			Log.e("ReceivedInfo", "Got exception when trying to parse incoming packet to a received info object.");
			e.printStackTrace();
		}
		
		// The message is done when it fits in this read: sizeType 50 with 80 bytes read is done,
		// 120 with 80 bytes is not. After a failed parse sizeType is 0, so the info comes back
		// done and non-notify. clampData then appends nothing, because the overlap equals
		// data.length.
		ReceivedInfo info = new ReceivedInfo(sizeType, isType, sizeType > data.length ? false : true);
		info.curSize = data.length;
		
		if(isType)
		{
			info.notifyType = notificationType;
		}
		
		if(info.curSize > info.totalSize)
		{
			clampData(info, data);
		}
		else
		{
			info.m_buffer.append(data);
		}
		
		return info;
	}
	
	/**
	 * Removes only the first single-iid write for iid and returns it, or null. Its listener is
	 * called with REMOVED_FROM_QUEUE while sendLock is still held.
	 */
	private WriteRequest removeSingleWriteFromQueue(long iid)
	{
		WriteRequest request = null;

		synchronized (sendLock)
		{
			Send send = null;
			for (Iterator<Send> iterator = m_sendQueue.iterator(); iterator.hasNext(); )
			{
				Send cur = iterator.next();
				if (!(cur.request() instanceof WriteRequest))
				{
					continue;
				}
				WriteRequest wr = (WriteRequest) cur.request();
				if (P_PacketUtils.getWriteCount(wr) == 1)
				{
					if (P_PacketUtils.getIidsFromWriteRequest(wr)[0] == iid)
					{
						send = cur;
						request = wr;
						break;
					}
				}
			}
			if (send != null)
			{
				m_sendQueue.remove(send);
				if (send.listener() != null)
				{
					send.listener().onEvent(buildResponsePacket(GoIPRequest.RequestType.WRITE, m_transport.m_pairMgr, new byte[0]).setError(GoIPPacket.Error.REMOVED_FROM_QUEUE));
				}
			}
		}

		return request;
	}
	
	private void updateTransports(long curTime)
	{
		synchronized (transportMapLock)
		{
			for (PA_GoIPTransport trans : m_transportMap.values())
			{
				trans.onUpdate_private(curTime);
			}
		}
	}
	
	/**
	 * Aborts any firmware update in progress.
	 * 
	 * @see GoIPDevice#updateExternalFirmware(byte[], byte, byte, byte, FirmwareListener)
	 */
	public final void abortFirmware()
	{
		if(mFirmwareManager != null)
		{
			mFirmwareManager.reset();
		}
	}
	
	
	// ****************************************************
	// ** Public Instance Method
	// ****************************************************

	/**
	 * Sends a request to the device to add a pairing with the specified permissions.
	 *
	 * @param pairingId - Pairing Id of the controller, for which to add a pairing for.
	 * @param publicKey - Public key of the controller, for which to add a pairing for
	 * @param permissions - Set of permissions for this device.
	 * @param listener - Callback. Method should ideally return before this is called.
	 * @return {@link MethodResult#SUCCESS} and 'listener#onEvent(AddPairingResponse)' should be called. If something went wrong, the response->error will
	 * 			contain the detailed error message.
	 */
	public final MethodResult addPairing(String pairingId, byte[] publicKey, long permissions, AddPairingListener listener)
	{
		if (is(GoIPDeviceState.INITIALIZED))
		{
			send(new AddPairingRequest(pairingId, publicKey, permissions), listener);
			return MethodResult.SUCCESS;
		}
		else
		{
			getManager().postEvent(listener, buildResponsePacket(GoIPRequest.RequestType.ADD_PAIRING, m_transport.m_pairMgr, new byte[0]));
			return MethodResult.NOT_CONNECTED;
		}
	}

	/**
	 * A transport of the current type is refused. An existing entry of the same type is replaced
	 * with only a warning, and NULL transports are never stored.
	 */
	final void addTransport(PA_GoIPTransport transport)
	{
		if(transport.getTransportType() == m_transport.getTransportType())
		{
			getLogger().e(TAG, "Tried adding a new transport type of " + transport.getTransportType() + ", which is the same type as the current transport! Not adding new transport.");
			return;
		}
		if(m_transportMap.containsKey(transport.getTransportType()))
		{
			getLogger().w(TAG, "Adding new transport type of " + transport.getTransportType() + " to the transport map, when one already exists with this type.");
		}
		
		if(transport.getTransportType() != GoIPTransportType.NULL)
		{
			synchronized (transportMapLock)
			{
				m_transportMap.put(transport.getTransportType(), transport);
			}
		}
	}
	
	/**
	 * Maps a request type to its response. T is unchecked, so a caller expecting another response
	 * type gets a ClassCastException at its assignment. CUSTOM without a customResponseBuilder
	 * falls through to default and returns null, as does any unknown type.
	 */
	@SuppressWarnings("unchecked")
	<T extends GoIPResponse> T buildResponsePacket(GoIPRequest.RequestType type, P_GoIPPairManager pairMgr, byte[] data)
	{
		switch(type)
		{
			case CLI:							return (T) P_ResponseFactory.newCliResponse(data);
			case COMMAND:						return (T) P_ResponseFactory.newCommandResponse(data);
			case IDENTIFY:						return (T) P_ResponseFactory.newIdentifyResponse(data);
			case NET_COMMAND:					return (T) P_ResponseFactory.newNetCommandResponse(data);
			case NET_GET_CONFIG: 				return (T) P_ResponseFactory.newNetGetConfigResponse(data);
			case OTA_COMMIT: 					return (T) P_ResponseFactory.newOtaCommitResponse(data);
			case OTA_DOWNLOAD_DATA: 			return (T) P_ResponseFactory.newOtaDownloadDataResponse(data);
			case OTA_DOWNLOAD_END: 				return (T) P_ResponseFactory.newOtaDownloadEndResponse(data);
			case OTA_DOWNLOAD_START: 			return (T) P_ResponseFactory.newOtaDownloadStartResponse(data);
			case OTA_GET_STATUS: 				return (T) P_ResponseFactory.newOtaGetStatusResponse(data);
			case LOG_GET_CONFIG:				return (T) P_ResponseFactory.newLogGetConfigurationResponse(data);
			case LOG_SET_CONFIG:				return (T) P_ResponseFactory.newLogSetConfigurationResponse(data);
			case LOG_START_MONITOR:				return (T) P_ResponseFactory.newLogStartMonitorResponse(data);
			case LOG_STOP_MONITOR:				return (T) P_ResponseFactory.newLogStopMonitorResponse(data);
			case CMD_WIFI_GET_CONFIG: 			return (T) P_ResponseFactory.newWifiGetConfigResponse(data);
			case CMD_WIFI_SET_CONFIG: 			return (T) P_ResponseFactory.newWifiSetConfigResponse(data);
			case CMD_GET_ID:					return (T) P_ResponseFactory.newGetIdResponse(data);
			case CMD_IDENTIFY_PEER:				return (T) P_ResponseFactory.newIdentifyPeerResponse(data);
			case CMD_INITIATE_MASTER_PAIRING:	return (T) P_ResponseFactory.newInitiateMasterPairingResponse(data);
			case CMD_FEATURE:					return (T) P_ResponseFactory.newFeatureResponse(data);
			case CMD_START_BLE_SCAN:			return (T) P_ResponseFactory.newStartBleScanResponse(data);
			case CMD_STOP_BLE_SCAN:				return (T) P_ResponseFactory.newStopBleScanResponse(data);
			case CMD_NOTIFICATION_TOGGLE:		return (T) P_ResponseFactory.newNotificationToggleResponse(data);
			case QUERY_PAIRINGS: 				return (T) P_ResponseFactory.newQueryPairingsResponse(data);
			case REMOVE_SLAVE_PAIRING: 			return (T) P_ResponseFactory.newRemoveSlavePairingResponse(data);
			case DISCOVERY: 					return (T) P_ResponseFactory.newDiscoveryResponse(this, data);
			case PAIR_SETUP_START: 				return (T) P_ResponseFactory.newPairSetupStartResponse(data);
			case PAIR_SETUP_EXCHANGE: 			return (T) P_ResponseFactory.newPairSetupExchangeResponse(pairMgr, data);
			case PAIR_SETUP_VERIFY:				return (T) P_ResponseFactory.newPairSetupVerifyResponse(pairMgr, data);
			case PAIR_VERIFY_START: 			return (T) P_ResponseFactory.newPairVerifyStartResponse(pairMgr, data);
			case PAIR_VERIFY_FINISH: 			return (T) P_ResponseFactory.newPairVerifyFinishResponse(data);
			case ADD_PAIRING:					return (T) P_ResponseFactory.newAddPairingResponse(data);
			case LIST_PAIRINGS:					return (T) P_ResponseFactory.newListPairingsResponse(data);
			case REMOVE_PAIRING:				return (T) P_ResponseFactory.newRemovePairingResponse(data);
			case READ:							return (T) P_ResponseFactory.newReadResponse(this, data);
			case WRITE:							return (T) P_ResponseFactory.newWriteResponse(this, data);
			case CUSTOM:
				if (getManager().getConfig().customResponseBuilder != null)
				{
					return (T) getManager().getConfig().customResponseBuilder.buildResponse(this, data);
				}
			default:							return null; /* Unknown Request */
		}
	}

	boolean checkOptionalFeature(OptionalFeature feature)
	{
		if (m_optionalFeatureChecker == null)
		{
			return false;
		}
		return m_optionalFeatureChecker.checkOptionalFeature(feature, this);
	}
	
	// ****************************************************
	// ** Volatile instance fields (a.k.a. transitional data)
	// ****************************************************
	
	private int m_logListSize = 200;
	
	private final LinkedList<String> m_logList = new LinkedList<>();
	private LogMessageListener m_logMessageListener = null;
	
	public final void clearLogList()
	{
		m_logList.clear();
	}
	
	final void clearOtaStatusListener()
	{
		mOtaStatusListener = null;
	}
	
	final void clearSendingFlag()
	{
		processingSend = false;
	}
	
	/**
	 * Commits previously downloaded firmware onto the device.
	 *
	 * @param listener - The callback to handle responses
	 * @param type - The type of firmware to commit.
	 * @param timeout - The amount of time to give the commit.
	 */
	public final void commitFirmware(FirmwareListener listener, FirmwareType type, Interval timeout)
	{
		// Validate we are not already committing
		if (is(GoIPDeviceState.COMMITTING_OTA))
		{
			if(listener != null)
			{
				listener.onError(GoIPPacket.Error.ALREADY_COMMITTING);
			}
		}
		else
		{
			// A commit is refused only while COMMITTING_OTA, and PERFORMING_OTA is ensured before
			// it is handed off.
			if (!is(GoIPDeviceState.PERFORMING_OTA))
				stateManager().startChange().add(GoIPDeviceState.PERFORMING_OTA).complete(this);

			mFirmwareManager.commitFirmware(listener, type, timeout);
		}
	}
	
	/**
	 * Attempts to connect to the device over the current transport.
	 * <p>
	 * Use {@link GoIPDevice#connectTransports(GoIPTransportType...)} to connect and handle
	 * transports beyond the current one.
	 *
	 * @param password - The setup password to use; ignored if empty.
	 *
	 * @param failCallback - The callback to return feedback to the app if the connection fails for whatever reason
	 */
	public final MethodResult connect(String password, ConnectionFailListener failCallback)
	{
		// An empty or null password keeps the one set before.
		if(TextUtils.isEmpty(password) == false)
		{
			m_setupPassword = password;
		}
		
		return connect(failCallback);
	}
	
	/**
	 * Attempts to connect to all transports in {@code transports}
	 *
	 * @param transports - The transports that we want to attempt connecting to. Empty list will attempt to connect to all
	 * 						transports in the transport map.
	 * @return {@code false} if there was no transport to connect to, {@code true} otherwise.
	 */
	// Note: Only connects to the current transport if the transport is in the list
	public final boolean connectTransports(GoIPTransportType ... transports)
	{
		// Returns true whenever there was at least one type to try, even if every attempt failed.
		// With no arguments only the map's keys are tried, and those never include NULL. Types not
		// in the map are reported to the detection listener as TRANSPORT_NOT_AVAILABLE with -1.
		GoIPTransportType[] desired = null;
		
		if(transports != null && transports.length != 0)
		{
			desired = transports;
		}
		else
		{
			desired =  m_transportMap.keySet().toArray(new GoIPTransportType[m_transportMap.size()]);
		}
		
		if(desired == null || desired.length == 0)
		{
			return false;
		}
		
		int size = desired.length;
		
		for(int i = 0; i < size; i++)
		{
			GoIPTransportType type = desired[i];
			
			// connect() on the current transport collapses the fail-listener stack to its top
			// listener.
			if(m_transport.getTransportType() == type)
			{
				// Try connecting current transport
				connect(this.getConnectionFailListener());
				continue;
			}
			
			PA_GoIPTransport trans = m_transportMap.get(type);
			if(trans == null)
			{
				TransportDetectionListener listener = getTransportDetectionListener();
				if(listener != null)
				{
					listener.onTransportConnectFailed(new ConnectionFailListener.ConnectionFailEvent(this, ConnectionFailListener.Status.TRANSPORT_NOT_AVAILABLE, type, -1));
				}
				continue;
			}
			
			trans.connect(new GoIPManager.TransportDetectConnectionFailListener(this, trans));
		}
		
		return true;
	}
	
	final MethodResult connect_private(ConnectionFailListener failCallback)
	{
		m_stateManager.startChange();
		m_stateManager.addAll(GoIPDeviceState.CONNECTING_OVERALL, GoIPDeviceState.CONNECTING);
		m_stateManager.complete(this);
		
		boolean ok = m_transport.connect(failCallback);
		
		return ok == true ? MethodResult.SUCCESS : MethodResult.TRANSPORT_FAILURE;
	}
	
	final void correctPairingId(String newPairingId)
	{
		// Removal happens before the id changes and put after, so the device manager sees the old
		// id on removal and the new one on insertion.
		getManager().getDeviceManager().removeFromMap(this);
		
		m_pairingId.set(newPairingId);
		
		getManager().getDeviceManager().put(this);
	}

	public Set<GoIPTransportType> currentTransports()
	{
		// Returns the map's live key set, not a copy. NULL is never in it.
		return m_transportMap.keySet();
	}
	
	/**
	 * Disables notifications for the specified characteristic.
	 * 
	 * @param serviceUuid - Service UUID that holds the characteristic.
	 * @param characteristicUuid - The characteristic to disable notifications for.
	 * @param listener - Callback for success/failure of the turned off notifications.
	 */
	public final void disableNotify(UUID serviceUuid, UUID characteristicUuid, WriteListener listener)
	{
		if(is(GoIPDeviceState.INITIALIZED))
		{
			enableNotification(this.getAid(), serviceUuid, characteristicUuid, false, listener);
		}
	}
	
	/**
	 * Disconnects from the device, as well as purges the request queue.
	 */
	public final MethodResult disconnect()
	{
		//Now we will clear the queue
		return disconnect_private(true, true);
	}
	
	/**
	 * When the target is the current transport, the isP2PDisconnect flag lets it be removed. The
	 * device then switches to the first type in priority still in the map (nonNullTypes order by
	 * default), or else to a new null transport. The switch itself completes on a later onUpdate.
	 */
	public final void disconnectAllAndInvalidateTransport(GoIPTransportType typeToInvalidate, GoIPTransportType ... priority)
	{
		disconnectAllTransports();
		
		if(m_transport.getTransportType() != typeToInvalidate)
		{
			invalidateTransport(typeToInvalidate);
		}
		else
		{
			invalidateTransport_private(typeToInvalidate, true);
			
			if(m_transportMap.size() == 0)
			{
				this.switchTransport(new P_GoIPTransport_Null(), TransportDetectionListener.ConnectedAction.DO_NOTHING);
			}
			else
			{
				GoIPTransportType[] priorities;
				
				if(priority == null || priority.length == 0)
				{
					priorities = GoIPTransportType.nonNullTypes();
				}
				else
				{
					priorities = priority;
				}
				
				int size = priorities.length;
				
				for(int i = 0; i < size; i++)
				{
					GoIPTransportType type = priorities[i];
					
					PA_GoIPTransport trans = m_transportMap.get(type);
					
					if(trans != null)
					{
						this.switchTransport(trans, TransportDetectionListener.ConnectedAction.DO_NOTHING);
						return;
					}
				}
				
				this.switchTransport(new P_GoIPTransport_Null(), TransportDetectionListener.ConnectedAction.DO_NOTHING);
			}
		}
	}
	
	/**
	 * Called for forcing all active transports to disconnect
	 */
	public final void disconnectAllTransports()
	{
		// The queue is flushed as intentional first, so disconnect()'s own flush finds it empty.
		// Other transports are disconnected only if CONNECTED or CONNECTING.
		ArrayList<Send> sends;
		synchronized (sendLock)
		{
			sends = new ArrayList<>(m_sendQueue);
			m_sendQueue.clear();
		}
		handleQueueCallbacksForDisconnect(sends, true);
		
		disconnect();
		
		for (PA_GoIPTransport trans : m_transportMap.values())
		{
			if (trans.m_transportStateManager.isAny(GoIPDeviceState.CONNECTED, GoIPDeviceState.CONNECTING))
			{
				trans.disconnect();
			}
		}
	}
	
	/**
	 * Disconnects from a connected transport if the transport is not the transport that this GoIPDevice is currently on.
	 * <p>
	 * If the transport you want to disconnect from is the transport this device is on, use {@link GoIPDevice#disconnect()}
	 *
	 * @param type - Type of connected transport that you don't want to be connected to (i.e. disconnect from)
	 * @return Returns {@code true} if a transport exists and the transport {@code type} is not the transport this device is currently on.
	 */
	public final boolean disconnectTransport(GoIPTransportType type)
	{
		PA_GoIPTransport trans = m_transportMap.get(type);
		if(trans != null && type != m_transport.getTransportType())
		{
			trans.disconnect();
			return true;
		}
		
		return false;
	}
	
	final ConnectionFailListener.ConnectionFailEvent dispatchEvent(ConnectionFailListener listener, ConnectionFailListener.ConnectionFailEvent event)
	{
		return m_connectionMgr.dispatchEvent(listener, event);
	}
	
	final void dispatchIntentionalStateEvent(int oldMask, int currentMask)
	{
		dispatchStateEvent(oldMask, currentMask, State.ChangeIntent.INTENTIONAL);
	}
	
	/**
	 * Equal masks are reported through ASSERT and nothing is dispatched. Otherwise the dispatched
	 * bits are those set in either mask and in the intent. Example: old 0b0011 and new 0b0110 give
	 * 0b0111, and with intent 0b0101 the dispatch mask is 0b0101.
	 */
	final void dispatchStateEvent(int oldMask, int currentMask, State.ChangeIntent intent)
	{
		String currentStates = P_GoIPUtils.toString(currentMask, GoIPDeviceState.VALUES());
		
		if(oldMask == currentMask)
		{
			getManager().ASSERT(false, "Old state mask is the same as new state mask. " + currentStates);
		}
		else
		{
			int transMask = oldMask | currentMask;
			int intentMask = intent.bits();
			int dispatchMask = transMask & intentMask;
			
			DeviceStateListener.StateEvent event = new DeviceStateListener.StateEvent(this, oldMask, currentMask, dispatchMask);
			
			getManager().postEvent(getStateListener(), event);
			getManager().postDeviceStateEvent(event);
		}
	}
	
	public final void doVoiceControlPairing(String id, byte[] signature, VoiceControlPairingListener listener)
	{
		m_transport.m_pairMgr.doVoiceControlIotPairing(id, signature, listener);
	}
	
	/**
	 * Enable notifications for the specified characteristic.
	 * 
	 * @param serviceUuid - Service UUID that holds the characteristic.
	 * @param characteristicUuid - The characteristic to enable notifications for.
	 * @param listener - Callback for success/failure of the turned on notifications.
	 */
	public final void enableNotify(UUID serviceUuid, UUID characteristicUuid, WriteListener listener)
	{
		if(is(GoIPDeviceState.INITIALIZED))
		{
			enableNotification(this.getAid(), serviceUuid, characteristicUuid, true, listener);
		}
	}
	
	/**
	 * Devices are equal when their pairing ids match. Any other object falls back to identity.
	 */
	@Override
	public final boolean equals(Object o)
	{
		if(o == null)
		{
			return false;
		}
		
		if(o instanceof GoIPDevice)
		{
			return ((GoIPDevice) o).getPairingId().equals(m_pairingId.get());
		}
		else
		{
			return super.equals(o);
		}
	}
	
	/**
	 * Performs a factory reset on the device, but does not 'hard' reset the device's firmware.
	 * 
	 * @param callback - Callback for success or failure, or null.
	 */
	public final MethodResult factoryReset(CommandListener callback)
	{
		if(!is(GoIPDeviceState.INITIALIZED))
		{
			getManager().postEvent(callback, P_ResponseFactory.newCommandResponseFail());
			return MethodResult.NOT_CONNECTED;
		}

		return send(new CommandRequest(GoIPPacket.CMD_TYPE_FACTORY_RESET), callback == null ? m_commandListener : callback);
	}
	
	/**
	 * Performs a 'hard' factory reset on the device.
	 * 
	 * @param callback - Callback for success or failure, or null.
	 */
	public final MethodResult factoryResetHard(CommandListener callback)
	{
		if(!is(GoIPDeviceState.INITIALIZED))
		{
			getManager().postEvent(callback, P_ResponseFactory.newCommandResponseFail());
			return MethodResult.NOT_CONNECTED;
		}

		return send(new CommandRequest(GoIPPacket.CMD_TYPE_FACTORY_RESET_HARD), callback == null ? m_commandListener : callback);
	}
	
	/**
	 * Forces the GoIPDevice to use the specified transport.
	 * <p>
	 * <b>N.B.</b> - It is recommended that you only use {@link #switchTransport(GoIPTransportType)} when possible, as it will follow the rules of
	 * swapping transports.
	 *
	 * @param type - Transport type to use.
	 * @param option - What action should be done to the previous connected transport.
	 * @param keepState - Passed on when resetting the state mask to the new transport's state mask.
	 */
	public final ForceSwitchResult forceSwitchTransport(GoIPTransportType type, ForceSwitchOption option, boolean keepState)
	{
		// Unlike switchTransport, this takes effect at once and does not require the target to be
		// initialized. The current transport is put back in the map if missing, so it stays
		// reachable by type. INVALIDATE works because the old type is no longer current once
		// m_transport is replaced.
		PA_GoIPTransport trans = m_transportMap.get(type);
		
		if(type == getTransportType())
		{
			getLogger().d(TAG, "Requested switch to transport type " + type + ", when already on that transport.");
			return ForceSwitchResult.SUCCESS;
		}
		
		if(trans == null)
		{
			getLogger().e(TAG, "Requested switch to transport type " + type + ", but that type does not exist in the transport map!");
			return ForceSwitchResult.NOT_IN_TRANSPORT_MAP;
		}
		
		if(!m_transportMap.containsKey(getTransportType()))
		{
			getLogger().w(TAG, "Current transport type " + getTransportType() + " not in the transport map. Adding it now.");
			synchronized (transportMapLock)
			{
				m_transportMap.put(getTransportType(), m_transport);
			}
		}
		
		PA_GoIPTransport oldTransport = m_transport;
		m_transport = trans;
		
		// The mask is reset before the old transport is disconnected or invalidated.
		m_stateManager.resetMaskTo(this, trans.m_transportStateManager.getMask(), keepState);
		
		switch(option)
		{
			case DISCONNECT:
			{
				oldTransport.disconnect();
				break;
			}
			case INVALIDATE:
			{
				invalidateTransport(oldTransport.getTransportType());
				break;
			}
			default: break;
		}
		
		return ForceSwitchResult.SUCCESS;
	}
	
	public final long getAid()
	{
		return m_aid;
	}
	
	/**
	 * Retrieves the char iid mapped to the specified {@link GoIPCharacteristic}. The char iid is only valid for the service iid that
	 * is specified as well.
	 * <p><b>Do not access this method before the discovery method has completed and returned!</b></p>
	 *
	 * @param serviceUuid - Service holding the characteristic.
	 * @param charUuid - characteristic UUID to retrieve
	 */
	public final long getCharIid(UUID serviceUuid, UUID charUuid)
	{
		// An unknown service uuid gives service iid -1, which is then used for the lookup.
		long serviceIid = getServiceIid(serviceUuid);
		return m_charIidMap.getCharIid(serviceIid, charUuid);
	}
	
	/**
	 * Retrieves the char uuid mapped to the specified char iid. This isn't as useful as retrieving an iid for a
	 * char uuid, but can be helpful if you are just using iid's and iid's only, but want to print out char uuid's instead.
	 *
	 * @param charIid - characteristic iid to retrieve
	 */
	public final UUID getCharUuid(long charIid)
	{
		return m_charIidMap.getCharUuid(charIid);
	}

	public final GoIPCharacteristic getCharacteristic(long aid, UUID serviceType, UUID charType)
	{
		Iterable<GoIPAccessory> accessories = m_database;
		
		for(GoIPAccessory acc : accessories)
		{
			if(acc.getAid() != aid)
			{
				continue;
			}
			
			Iterable<GoIPService> services = acc.getServices();
			
			for(GoIPService service : services)
			{
				if(!service.getObjectType().equals(serviceType))
				{
					continue;
				}
				
				Iterable<GoIPCharacteristic> chars = service.getCharacteristics();
				
				for(GoIPCharacteristic ch : chars)
				{
					if(ch.getObjectType().equals(charType))
					{
						return ch;
					}
				}
			}
		}
		
		return GoIPCharacteristic.NULL;
	}
	
	/**
	 * Retrieves all characteristics of the given type, in services of the given type, for the given AID.
	 */
	public final List<GoIPCharacteristic> getCharacteristics(long aid, UUID serviceType, UUID charType)
	{
		Iterable<GoIPAccessory> accessories = m_database;
		List<GoIPCharacteristic> foundChars = new ArrayList<>(0);
		
		for(GoIPAccessory acc : accessories)
		{
			if(acc.getAid() != aid)
			{
				continue;
			}
			
			Iterable<GoIPService> services = acc.getServices();
			
			for(GoIPService service : services)
			{
				if(!service.getObjectType().equals(serviceType))
				{
					continue;
				}
				
				Iterable<GoIPCharacteristic> chars = service.getCharacteristics();
				
				for(GoIPCharacteristic ch : chars)
				{
					if(ch.getObjectType().equals(charType))
					{
						foundChars.add(ch);
					}
				}
			}
		}
		
		return foundChars;
	}
	
	final ConnectionFailListener getConnectionFailListener()
	{
		return mConnectionFailStack.size() > 0 ? mConnectionFailStack.peek() : null;
	}
	
	/**
	 * Retrieves the discovered accessories.
	 * <p><b>Do not call this method before the discovery method has completed and returned!</b></p>
	 */
	public final Set<GoIPAccessory> getDatabase()
	{
		return m_database;
	}
	
	final P_GoIPEncryptionLayer getEncryptionLayer()
	{
		return m_transport.getEncryptionLayer();
	}
	
	/**
	 * The device's factory overrides the manager's default; with neither, null is returned.
	 */
	final Init getInitTxn()
	{
		GoIPManagerConfig.InitFactory initTxnFactory = m_initTxnFactory != null ? m_initTxnFactory : m_mngr.getConfig().defaultInitTxnFactory == null ? null : m_mngr.getConfig().defaultInitTxnFactory;

		return initTxnFactory == null ? null : initTxnFactory.newInitTxn();
	}
	
	public final void getLogLevel(LogGetConfigurationListener listener)
	{
		send(new LogGetConfigurationRequest(), listener);
	}
	
	/**
	 * Returns the live list, which onLogMessages keeps trimming.
	 */
	public final List<String> getLogList()
	{
		return m_logList;
	}
	
	public final GoIPManager getManager()
	{
		return m_mngr;
	}

	/**
	 * Retrieves the name of the device.
	 */
	public final String getName()
	{
		return m_deviceName;
	}
	
	/**
	 * Retrieves the name of the device, as well as the transport this device is currently connected over.
	 */
	public final String getName_transport()
	{
		return P_GoIPUtils.string(m_deviceName, " - ", m_transport.getTransportType().name());
	}
	
	/**
	 * Gets the pairing id of this device, or an empty string if there is none.
	 */
	public final String getPairingId()
	{
		// Never returns null.
		if(m_pairingId == null || m_pairingId.get() == null || m_pairingId.get().length() == 0)
		{
			return "";
		}
		else
		{
			return m_pairingId.get();
		}
	}
	
	/**
	 * Retrieves the public key stored for this device's pairing id.
	 * 
	 * @return Public key as a byte array.
	 */
	public final byte[] getPublicKey()
	{
		return m_mngr.keyStore().getPublicKey(getPairingId());
	}
	
	/**
	 * Gets the public key of this device, as a hex string.
	 * 
	 * @return The public key as a hex string.
	 */
	public final String getPublicKey_Hex()
	{
		byte[] key = getPublicKey();
		
		return P_GoIPUtils.toHexString(key);
	}
	
	/**
	 * Retrieves the device's RSSI from the current transport.
	 */
	public final int getRssi()
	{
		return m_transport.getRssi();
	}
	
	public final Percent getRssiPercent()
	{
		return m_transport.getRssiPercent();
	}
	
	/**
	 * Retrieves the {@link GoIPService} associated with the specified AID and service type.
	 * 
	 * @param aid - AID for which to find.
	 * @param serviceType - Service type to find.
	 * 
	 * @return The found service, or {@link GoIPService#NULL}
	 */
	public final GoIPService getService(long aid, UUID serviceType)
	{
		Iterable<GoIPAccessory> accessories = m_database;
		
		for(GoIPAccessory acc : accessories)
		{
			if(acc.getAid() != aid)
			{
				continue;
			}
			
			Iterable<GoIPService> services = acc.getServices();
			
			for(GoIPService service : services)
			{
				if(!service.getObjectType().equals(serviceType))
				{
					continue;
				}
				
				return service;
			}
		}
		
		return GoIPService.NULL;
	}
	
	/**
	 * Retrieves the iid mapped to the specified service type.
	 * <p><b>Do not access this method before the discovery method has completed and returned!</b></p>
	 * 
	 * @param serviceType - service type to retrieve the mapped iid for
	 * 
	 * @return the first found iid for the specified service uuid, or -1 if none was found.
	 */
	public final long getServiceIid(UUID serviceType)
	{
		// mServiceIidSet is a HashSet, so when several services share a uuid, which iid comes
		// first is unspecified.
		for(UuidMapEntry serviceIid : mServiceIidSet)
		{
			if(serviceIid.uuid.equals(serviceType))
			{
				return serviceIid.iid;
			}
		}
		
		return -1;
	}

	/**
	 * Retrieves all {@link GoIPService}s associated with the specified AID and service type.
	 * 
	 * @param aid - AID for which to find.
	 * @param serviceType - Service type to find.
	 * 
	 * @return The found services, or an empty list
	 */
	public final List<GoIPService> getServiceMultiple(long aid, UUID serviceType)
	{
		Iterable<GoIPAccessory> accessories = m_database;
		List<GoIPService> foundServices = new ArrayList<>();
		
		for(GoIPAccessory acc : accessories)
		{
			if(acc.getAid() != aid)
			{
				continue;
			}
			
			Iterable<GoIPService> services = acc.getServices();
			
			for(GoIPService service : services)
			{
				if(!service.getObjectType().equals(serviceType))
				{
					continue;
				}
				
				foundServices.add(service);
			}
		}
		
		return foundServices;
	}
	
	/**
	 * Retrieves the service uuid mapped to the specified service iid. This isn't as useful as retrieving an iid for a
	 * service uuid, but can be helpful if you are just using iid's and iid's only, but want to print out service uuid's instead.
	 *
	 * @param serviceIid - service iid to retrieve
	 */
	public final UUID getServiceUuid(long serviceIid)
	{
		for(UuidMapEntry serviceIidEntry : mServiceIidSet)
		{
			if(serviceIidEntry.iid == serviceIid)
			{
				return serviceIidEntry.uuid;
			}
		}
		
		return GoIPUuids.INVALID;
	}
	
	final String getSetupCode()
	{
		return m_setupPassword;
	}
	
	final DeviceStateListener getStateListener()
	{
		return m_stateListenerStack.size() > 0 ? m_stateListenerStack.peek() : null;
	}
	
	/**
	 * The cast is unchecked; a wrong T gives a ClassCastException at the caller. The current
	 * transport is returned even when it is missing from the map.
	 */
	public final <T extends PA_GoIPTransport> T getTransport(GoIPTransportType type)
	{
		return (T) (getTransportType() == type ? m_transport : m_transportMap.get(type));
	}
	
	final TransportDetectionListener getTransportDetectionListener()
	{
		if(m_transportDetectionListener != null)
		{
			return m_transportDetectionListener;
		}
		else
		{
			return getManager().getTransportDetectionListener();
		}
	}
	
	public final GoIPTransportType getTransportType()
	{
		return m_transport != null ? m_transport.getTransportType() : GoIPTransportType.NULL;
	}
	
	/**
	 * Get the currently configured WiFi credentials from the device.
	 */
	public final void getWifiConfig(WifiGetConfigListener callback)
	{
		send(new WifiGetConfigRequest(), callback);
	}
	
	final boolean hasDatabase()
	{
		return m_database != null && m_database.size() > 0;
	}
	
	/**
	 * Retrieves whether this device has an IOT pairing or not.
	 */
	public final boolean hasIoTPaired()
	{
		return m_transport.m_pairMgr.needsIotPairing() == false;
	}
	
	/**
	 * Retrieves the pairing status of the device on the current transport.
	 */
	public final boolean hasPaired()
	{
		return m_transport.hasPaired(getPairingId());
	}

	/**
	 * Retrieves if the device has a service of type {@code service}
	 */
	public final boolean hasService(UUID service)
	{
		for(UuidMapEntry serviceIidEntry : mServiceIidSet)
		{
			if(serviceIidEntry.uuid.equals(service))
			{
				return true;
			}
		}

		return false;
	}
	
	final boolean hasTransport(GoIPTransportType type)
	{
		return m_transportMap.containsKey(type);
	}
	
	/**
	 * Requests that the device identify itself.
	 *
	 * @param callback - The callback to handle the result of the identify.
	 */
	public final MethodResult identify(IdentifyListener callback)
	{
		// While DISCONNECTED the request goes straight through the transport, bypassing the queue
		// and send's CONNECTED check. requestPairingId does the same.
		if(is(GoIPDeviceState.DISCONNECTED))
		{
			return m_transport.identify(callback);
		}
		
		return send(new IdentifyRequest(), callback);
	}
	
	public final boolean invalidateTransport(GoIPTransportType type)
	{
		return invalidateTransport_private(type, false);
	}
	
	/**
	 * Returns {@code true} if the device is currently in the given state. If you want to check if the device is in ANY of
	 * several states, use {@link #isAny(GoIPDeviceState...)}
	 *
	 * @param state - State you want to check for
	 */
	public final boolean is(GoIPDeviceState state)
	{
		return m_stateManager.is(state);
	}
	
	public final boolean isAny(GoIPDeviceState ... states)
	{
		return m_stateManager.isAny(states);
	}
	
	/**
	 * The cast relies on IOT transports being P_GoIPIotTransport, as refreshBleGatt relies on BLE
	 * transports being P_GoIPBleTransport.
	 */
	final boolean isIotReady()
	{
		if(getTransportType() == GoIPTransportType.IOT)
		{
			return ((P_GoIPIotTransport) m_transport).isReady();
		}
		
		return false;
	}

	/**
	 * Convenience method for checking if current device is the null device.
	 */
	public final boolean isNull()
	{
		return this == NULL;
	}

	/**
	 * Creates a new Ble transport from the specified params. If a ble transport already exists, and it is connected
	 * or connecting, this method won't do anything but write a log.
	 *
	 * @param address - Address of the device to create a transport for.
	 */
	public void newBleTransport(String address)
	{
		this.newBleTransport(address, null);
	}

	final ConnectionFailListener.ConnectionFailEvent newEvent(ConnectionFailListener.Status status, GoIPTransportType transportType)
	{
		PA_GoIPTransport trans = m_transportMap.get(transportType);
		if(trans != null)
		{
			return trans.newFailEvent(status);
		}
		else
		{
			return new ConnectionFailListener.ConnectionFailEvent(this, status, transportType, -1);
		}
	}

	/**
	 * Creates a new IoTTransport. If an IoT transport already exists, and it is connected
	 * or connecting, this method won't do anything but write a log.
	 */
	public void newIoTTransport()
	{
		this.newIoTTransport(null);
	}

	/**
	 * Creates a new Wifi transport from the specified params. If a wifi transport already exists, and it is connected
	 * or connecting, this method won't do anything but write a log.
	 *
	 * @param inetAddress - The InetAddress of the device
	 */
	public void newWifiTransport(InetAddress inetAddress)
	{
		this.newWifiTransport(inetAddress, null);
	}

	/**
	 * Disconnects all transports, unlinks any transports to this device, and sets the current transport to the null transport.
	 */
	public final void nukeAllTransportsFromOrbit()
	{
		disconnectAllTransports();
		
		synchronized (transportMapLock)
		{
			m_transportMap.clear();
		}
		
		PA_GoIPTransport trans = new P_GoIPTransport_Null();
		trans.init(this, null);
		
		// The reset state event is dispatched while m_transport is still the old transport.
		dispatchIntentionalStateEvent(m_stateManager.getMask(), m_stateManager.resetMask());
		
		m_transport = trans;
	}
	
	final void onConnectingOverall(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return;
		}
		m_stateManager.startChange().add(GoIPDeviceState.CONNECTING_OVERALL).complete(this);
	}
	
	final void onDiscoveringServices(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return;
		}
		
		m_stateManager.startChange();
		m_stateManager.add(GoIPDeviceState.DISCOVERING_SERVICES);
		m_stateManager.complete(this);
	}
	
	/**
	 * Returns true only for the current transport and takes no other action.
	 */
	final boolean onInitTxnCreateFailed(PA_GoIPTransport transport, ConnectionFailListener.ConnectionFailEvent event)
	{
		if(isCurrentTransport(transport))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * As in onPairingFailed and onServiceDiscoveryFailed, a failure on the current transport
	 * disconnects first and then notifies the top fail listener. Other transports return false and
	 * are left alone.
	 */
	final boolean onInitTxnFailed(PA_GoIPTransport transport, ConnectionFailListener.ConnectionFailEvent connFailEvent)
	{
		if(isCurrentTransport(transport) == false)
		{
			return false;
		}
		
		disconnect();
		
		dispatchEvent(getConnectionFailListener(), connFailEvent);
		
		return true;
	}
	
	/**
	 * Ignored for a transport that is not current. INITIALIZED is set before the IoT pair check
	 * and before an OTA in progress resumes. The activity time reset keeps the keep-alive from
	 * firing at once.
	 */
	final boolean onInitialized(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return false;
		}
	
		// Will update to initialized
		m_stateManager.startChange();
		m_stateManager.addAll(GoIPDeviceState.INITIALIZED);
		m_stateManager.complete(this);
		
		doIoTPairCheck();
		
		if (is(GoIPDeviceState.PERFORMING_OTA))
		{
			mFirmwareManager.onReconnected();
		}
		
		m_lastActivityTime = System.currentTimeMillis();
		
		return true;
	}
	
	final void onIoTPairingFinished(byte pairingStatus, DerivedCoin coin)
	{
		m_mngr.onIotDevicePaired(pairingStatus, coin);
	}
	
	final void onPairing(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return;
		}
		
		m_stateManager.startChange();
		m_stateManager.add(GoIPDeviceState.PAIRING);
		m_stateManager.complete(this);
	}
	
	final void onPairingComplete(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return;
		}
		
		m_stateManager.startChange();
		m_stateManager.addAll(GoIPDeviceState.PAIRED).remove(GoIPDeviceState.RECONNECTING);
		m_stateManager.complete(this);
	}
	
	final boolean onPairingFailed(PA_GoIPTransport transport, GoIPPacket.Error error)
	{
		if(isCurrentTransport(transport) == false)
		{
			return false;
		}
		
		disconnect();
		ConnectionFailListener.Status status = ConnectionFailListener.Status.fromGoipError(error);
		ConnectionFailListener.ConnectionFailEvent failEvent = m_transport.newFailEvent(status, error);
		
		dispatchEvent(this.getConnectionFailListener(), failEvent);
		return true;
	}
	
	final void onProximityOutOfRange(PA_GoIPTransport transport, GoIPPacket.Error error)
	{
		if(isCurrentTransport(transport) == false)
		{
			return;
		}
		ConnectionFailListener.ConnectionFailEvent failEvent = m_transport.newFailEvent(ConnectionFailListener.Status.PAIRING_OUT_OF_RANGE, error);
		
		dispatchEvent(this.getConnectionFailListener(), failEvent);
	}
	
	final void onReconnectAttempt(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return;
		}
		
		m_stateManager.startChange();
		m_stateManager.addAll(GoIPDeviceState.RECONNECTING, GoIPDeviceState.CONNECTING_OVERALL);
		m_stateManager.complete(this);
	}
	
	final boolean onServiceDiscoveryFailed(PA_GoIPTransport transport, ConnectionFailListener.ConnectionFailEvent connectionFailEvent)
	{
		if(isCurrentTransport(transport) == false)
		{
			return false;
		}
		
		this.disconnect();
		dispatchEvent(getConnectionFailListener(), connectionFailEvent);
		
		return true;
	}
	
	/**
	 * generateUuidMaps only adds entries, so a rediscovery must clear the maps first, as
	 * refreshDatabase does.
	 */
	final void onServicesDiscovered(Set<GoIPAccessory> accessories)
	{
		m_database = accessories;
		generateUuidMaps();
		
		m_stateManager.startChange();
		m_stateManager.addAll(GoIPDeviceState.SERVICES_DISCOVERED);
		m_stateManager.complete(this);
	}
	
	/**
	 * A first connection adds CONNECTED plus AWAITING_PROXIMITY (unpaired BLE with proximity) or
	 * PAIRING. If the device is already INITIALIZED, this is treated as a reconnect.
	 * processingSend is cleared so the queue head can be sent again.
	 */
	final boolean onTransportConnected(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return false;
		}
		
		processingSend = false;
		
		if(!is(GoIPDeviceState.INITIALIZED))
		{
			m_stateManager.startChange();
			
			GoIPDeviceState nextState = usesProximity() && getTransportType() == GoIPTransportType.BLE && !hasPaired() ? GoIPDeviceState.AWAITING_PROXIMITY : GoIPDeviceState.PAIRING;
			
			m_stateManager.addAll(GoIPDeviceState.CONNECTED, nextState);
			m_stateManager.complete(this);
		}
		else
		{
			// Update that we are reconnecting...if needed
			m_stateManager.startChange();
			m_stateManager.addAll(GoIPDeviceState.RECONNECTING, GoIPDeviceState.CONNECTING_OVERALL);
			m_stateManager.complete(this);
		}
		
		return true;
	}
	
	final void onTransportDisconnected(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return;
		}
		
		Send sendTaken = m_transport.getCurrentSend();
		if(sendTaken != null && sendTaken.request.getType() == GoIPRequest.RequestType.REMOVE_PAIRING)
		{
			// The cast holds because removePairing always supplies a RemovePairingListener for
			// REMOVE_PAIRING. That send gets onDisconnected instead of a response.
			final RemovePairingListener removePairingListener = (RemovePairingListener) sendTaken.listener;
			if(removePairingListener != null)
			{
				getManager().postToMain(new Runnable()
				{
					@Override
					public void run()
					{
						removePairingListener.onDisconnected();
					}
				});
			}
			m_transport.clearCurrentSend();
		}
		// No answer comes on the lost connection: the queue head is sent again once one is up, and
		// a pending transport switch need not wait for it.
		processingSend = false;
	
		// Reset the state mask and send out the state event
		dispatchIntentionalStateEvent(m_stateManager.getMask(), m_stateManager.resetMask());
	}
	
	/**
	 * The queue head is taken as the failed request, and its listener, or the catch-all listener,
	 * gets an empty response.
	 */
	final void onTransportReadWriteFail(PA_GoIPTransport transport)
	{
		if(isCurrentTransport(transport) == false)
		{
			return;
		}
		
		synchronized (sendLock)
		{
			send = m_sendQueue.poll();
		}
		postReceivedEvent(send, new byte[0]);
		processingSend = false;
		gotReadWriteFail = true;
	}
	
	/**
	 * Called for every read on any transport; reads from a transport that is not current are
	 * refused. Each finished non-notification message is taken as the answer to the head of the
	 * send queue. Responses must therefore come back in request order, one request at a time.
	 */
	final PA_GoIPTransport.TransportListener.ReceiveResult onTransportReceivedData(PA_GoIPTransport transport, byte[] data)
	{
		if(isCurrentTransport(transport) == false)
		{
			return PA_GoIPTransport.TransportListener.ReceiveResult.NOT_CURRENT_TRANSPORT;
		}
		
		m_lastActivityTime = System.currentTimeMillis();
		
		m_ReceivedInfo = checkReceivedData(m_ReceivedInfo, data);
		
		// For a partial message the transport keeps reading, and nothing is dispatched until it is
		// complete.
		if(this.m_ReceivedInfo.isDone == false)
		{
			return PA_GoIPTransport.TransportListener.ReceiveResult.CONTINUE_READING;
		}
		
		// Notifications never touch the send queue or processingSend, so a notification that
		// arrives mid-request does not complete that request.
		if(m_ReceivedInfo.isNotify)
		{
			long notifyType = m_ReceivedInfo.notifyType;
			final byte[] notifyData = m_ReceivedInfo.m_buffer.bytesAndClear();
			
			// Notification types: 2 wifi networks, 4 OTA status, 3 log messages, 5 BLE scan results, 6 master pairing result
			if(notifyType == GoIPPacket.NOTIFY_TYPE_WIFI_SCAN_UPDATE)
			{
				if(m_wifiScanListener != null)
				{
					ArrayList<WifiNetworkInfo> networks = P_NotifyParser.getNetworkInfo(notifyData);
					
					determineWifiAddsAndRemovalsAndPostResults(networks);
				}
			}
			else if(notifyType == GoIPPacket.NOTIFY_TYPE_OTA_STATUS)
			{
				getManager().postToMain(new Runnable()
				{
					@Override
					public void run() {
						if (mOtaStatusListener != null)
							mOtaStatusListener.onStatusUpdate(P_NotifyParser.getOtaStatus(notifyData));
					}
				});
			}
			else if(notifyType == GoIPPacket.NOTIFY_TYPE_LOG_MESSAGE)
			{
				onLogMessages(P_NotifyParser.getLogMessages(notifyData));
			}
			else if(notifyType == GoIPPacket.NOTIFY_TYPE_BLE_SCAN_UPDATE)
			{
				ArrayList<BleDeviceInfo> results = P_NotifyParser.getBleScanResults(notifyData);
				determineBleAddsAndUpdatesAndPostResults(results);
			}
			else if(notifyType == GoIPPacket.NOTIFY_TYPE_MASTER_PAIRING_STATUS)
			{
				onMasterPairingResult(P_NotifyParser.getMasterPairingResult(notifyData));
			}
			else
			{
				if(m_notifyListener != null)
				{
					getManager().postToMain(new Runnable()
					{
						@Override
						public void run()
						{
							m_notifyListener.onNotify(P_NotifyParser.getNotifies(notifyData));
						}
					});
				}
			}
		}
		else
		{
			// The head is removed here, when its answer arrives, not when it is sent. It is kept
			// in the send field for the posted event.
			synchronized (sendLock)
			{
				send = m_sendQueue.poll();
			}
			postReceivedEvent(send, m_ReceivedInfo.m_buffer.bytesAndClear());
			// Clearing the flag lets the next onUpdate tick start the next queued request.
			processingSend = false;
		}
		
		return PA_GoIPTransport.TransportListener.ReceiveResult.DONE_READING;
	}
	
	/**
	 * The periodic tick. Transports update first, then the queue head and the transport's current
	 * send are checked for timeout, so an expired request is dropped before anything new starts in
	 * the same tick. A pending transport switch and the next send both wait until no send is in
	 * flight, and the switch goes first.
	 */
	final void onUpdate(long curTime)
	{
		updateTransports(curTime);
		checkSendTimeOut(curTime);
		checkPairingSendTimeOut(curTime);
		
		if(!processingSend)
		{
			if(is(GoIPDeviceState.SWITCHING_TRANSPORT))
			{
				// oldType is read before m_transport is replaced below.
				GoIPTransportType oldType = m_transport.getTransportType();
				
				// The outgoing transport gets a detection fail listener; the incoming one receives
				// the device's current top fail listener further down.
				m_transport.setConnectionFailListener(new GoIPManager.TransportDetectConnectionFailListener(this, m_transport));
				
				PA_GoIPTransport newTr = mSwitchToTransportType == GoIPTransportType.NULL ? null : m_transportMap.get(mSwitchToTransportType);
				
				// A NULL target, a type no longer in the map, or a null transport all end on a
				// fresh null transport with the state mask reset.
				if(mSwitchToTransportType == GoIPTransportType.NULL || newTr == null || newTr.isNull())
				{
					PA_GoIPTransport trans = new P_GoIPTransport_Null();
					trans.init(this, null);
					
					// Update the maskTable to the null mask
					dispatchIntentionalStateEvent(m_stateManager.getMask(), m_stateManager.resetMask());
					
					m_transport = trans;
				}
				else
				{
					newTr = m_transportMap.get(mSwitchToTransportType);
					
					// The device state is merged with the new transport's mask before m_transport
					// changes.
					stateManager().merge(newTr.getInternalStateMask(), this);
					m_transport = newTr;
					newTr.setConnectionFailListener(getConnectionFailListener());

					// An OTA in progress resumes only when the switch lands on WIFI.
					if (mSwitchToTransportType == GoIPTransportType.WIFI && is(GoIPDeviceState.PERFORMING_OTA))
					{
						mFirmwareManager.onReconnected();
					}
				}
				
				m_stateManager.startChange();
				m_stateManager.remove(GoIPDeviceState.SWITCHING_TRANSPORT);
				m_stateManager.complete(this);
				
				final TransportDetectionListener listener = getTransportDetectionListener();
				// Captured before mSwitchToTransportType is cleared below, because the posted
				// runnable runs later.
				final GoIPTransportType transportSwitchedTo = mSwitchToTransportType;
				getManager().postToMain(new Runnable()
				{
					@Override
					public void run()
					{
						if(listener != null)
						{
							listener.onTransportSwitched(GoIPDevice.this, oldType, transportSwitchedTo);
						}
					}
				});
				
				mSwitchToTransportType = null;
				if(mConnectAction != null)
				{
					switch(mConnectAction)
					{
						case SWITCH_AND_DISCONNECT_OLD:
						{
							disconnectTransport(oldType);
							break;
						}
						case SWITCH_AND_INVALIDATE_OLD:
						{
							invalidateTransport(oldType);
						}
						default: break;
					}
					
				}
				
				// mConnectAction is single-use and cleared after every switch.
				mConnectAction = null;
				doIoTPairCheck();
			}
			else if(hasTasksWaiting())
			{
				// A send starts only while INITIALIZED and not RECONNECTING. getNextSend also
				// holds back during PAIRING.
				if(is(GoIPDeviceState.INITIALIZED))
				{
					if(!is(GoIPDeviceState.RECONNECTING))
					{
						Send next = getNextSend();

						if(next != null)
						{
							// The flag blocks further sends until a response, a read/write
							// failure, timeOutSend, clearSendingFlag or a disconnect clears it.
							processingSend = true;
							// The stamp marks dispatch. checkSendTimeOut skips unstamped requests,
							// so only a dispatched request can time out.
							next.timeStamp(curTime);
							m_lastActivityTime = curTime;
							performSend(next.request);
						}
					}
				}
			}
		}
		
		// Keep-alive runs only while foregrounded and initialized, with the interval enabled.
		// Example: a 30000 ms interval and last activity at 10000 queue the read on the first tick
		// at or after 40000.
		if(m_mngr.isForegrounded() && is(GoIPDeviceState.INITIALIZED) && Interval.isEnabled(m_mngr.getConfig().deviceKeepAliveInterval) && curTime - m_lastActivityTime >= m_mngr.getConfig().deviceKeepAliveInterval.millis())
		{
			ReadRequest req = new ReadRequest(getAid(), GoIPUuids.ACCESSORY_SERVICE, GoIPUuids.FIRMWARE_REVISION);
			// The time is reset before queuing, so the keep-alive is not queued again on every
			// tick while it waits.
			m_lastActivityTime = curTime;
			send(req, new KeepAliveListener());
		}
		
		mFirmwareManager.onUpdate(curTime);
		
		if(mUpdateListener != null)
		{
			mUpdateListener.onUpdate(curTime);
		}
	}
	
	public final void pairVerifyFinishFail(byte[] identifier, byte[] pairedDeviceLtpk)
	{
		String message = new StringBuilder()
				.append("Pair Verify Finish Encryption failed! ")
				.append("\nPairing identifier: ")
				.append(P_GoIPUtils.isEmpty(identifier) == true ? "empty" : "not empty")
				.append("\n")
				.append("Signature: ")
				.append(P_GoIPUtils.isEmpty(pairedDeviceLtpk) == true ? "empty" : "not empty")
				.append("\n")
				.append("Shared secret: ")
				.append(P_GoIPUtils.isEmpty(m_transport.m_pairMgr.getSecret()) ? "empty" : "not empty")
				.toString();
		
		getLogger().e("PairVerify", message);
	}
	
	/**
	 * Returns the new top, not the popped listener, and hands it to the current transport only,
	 * even when it is null.
	 */
	public final ConnectionFailListener popConnectionFailListener()
	{
		if(mConnectionFailStack.empty())
		{
			return null;
		}
		
		mConnectionFailStack.pop();
		
		ConnectionFailListener top = mConnectionFailStack.size() > 0 ? mConnectionFailStack.peek() : null;

		m_transport.setConnectionFailListener(top);

		return top;
	}
	
	/**
	 * Unlike popConnectionFailListener, this returns the listener that was removed.
	 */
	public final DeviceStateListener popStateListener()
	{
		return m_stateListenerStack.size() > 0 ? m_stateListenerStack.pop() : null;
	}
	
	/**
	 * Pushes a new {@link ConnectionFailListener}, which will catch any device that fails
	 * on a transport due to some error or application issue.
	 *
	 * @param failListener - {@link ConnectionFailListener} to push
	 */
	public final void pushConnectionFailListener(ConnectionFailListener failListener)
	{
		// Only the current transport gets the pushed listener. setConnectionFailListener applies
		// to every transport in the map.
		mConnectionFailStack.push(failListener);
		m_transport.setConnectionFailListener(failListener);
	}
	
	public final void pushStateListener(DeviceStateListener listener)
	{
		m_stateListenerStack.push(listener);
	}
	
	/**
	 * Early out check for read/write requests.
	 *
	 * Returns {@link MethodResult#NO_MATCHING_TARGET} if a read/write request does not match this device,
	 * {@link MethodResult#SUCCESS} otherwise.
	 */
	MethodResult readWriteEarlyOutCheck(GoIPRequest request)
	{
		if (request instanceof P_ReadWriteRequest)
		{
			if (!((P_ReadWriteRequest) request).verifyReadWrite(this))
			{
				return MethodResult.NO_MATCHING_TARGET;
			}
		}

		return MethodResult.SUCCESS;
	}
	
	/**
	 * Reboot the device
	 * 
	 * @param listener - Listener to receive call backs.
	 */
	public final MethodResult reboot(CommandListener listener)
	{
		if(!is(GoIPDeviceState.INITIALIZED))
		{
			getManager().postEvent(listener, P_ResponseFactory.newCommandResponseFail());
			return MethodResult.NOT_CONNECTED;
		}

		return send(new CommandRequest(GoIPPacket.CMD_TYPE_REBOOT), listener == null ? m_commandListener : listener);
	}
	
	/**
	 * Refreshes the BLE GATT, if the current transport is BLE.
	 */
	public final boolean refreshBleGatt()
	{
		if(m_transport.getTransportType() == GoIPTransportType.BLE)
		{
			return ((P_GoIPBleTransport) m_transport).refreshGatt();
		}
		
		return false;
	}
	
	/**
	 * Attempts to grab any object & service uuid information that may have been updated since the last time you retrieved it from this device.
	 */
	public MethodResult refreshDatabase()
	{
		return refreshDatabase(null);
	}
	
	/**
	 * Removes the pairing with this device. The device is disconnected once the response arrives.
	 */
	public final MethodResult removePairing(final RemovePairingListener listener)
	{
		// The wrapper disconnects before passing the response on, so the caller's onEvent runs
		// after disconnect has started.
		return m_transport.m_pairMgr.removePairing(new RemovePairingListener()
		{
			@Override
			public void onDisconnected()
			{
				if(listener != null)
				{
					listener.onDisconnected();
				}
			}
			
			@Override
			public void onEvent(RemovePairingResponse _event)
			{
				disconnect();
				
				if(listener != null)
				{
					listener.onEvent(_event);
				}
			}
		});
	}
	
	final void removeTransport(GoIPTransportType type)
	{
		synchronized (transportMapLock)
		{
			m_transportMap.remove(type);
		}
	}
	
	/**
	 * Removes a Voice Control pairing with the given client ID.
	 */
	public final void removeVoiceControlPairing(String clientId, VoiceControlRemovePairingListener listener)
	{
		m_transport.m_pairMgr.removeVoiceControlPairing(clientId, listener);
	}

	/**
	 * Requests the pairing id from the device.
	 */
	public final MethodResult requestPairingId(GetIdListener listener)
	{
		if(is(GoIPDeviceState.DISCONNECTED))
		{
			return m_transport.getId(listener);
		}

		return send(new GetIdRequest(), listener);
	}

	/**
	 * Send a request to the underlying transport.
	 * <p>
	 * The response will come back asynchronously via the argued ResponseListener.
	 */
	public final MethodResult send(final GoIPRequest request, final ResponseListener listener)
	{
		// Only CONNECTED is required here, not INITIALIZED. Requests made during pairing are
		// queued but wait until onUpdate sees INITIALIZED. SUCCESS means the request was handed to
		// the update thread; a write rejected by doWriteCheck learns that only through its
		// listener. Immediate failures still post an empty response to the listener.
		if(!is(GoIPDeviceState.CONNECTED))
		{
			getLogger().e("GoIPDevice", "Can't send when we're not connected!");
			getManager().postEvent(listener, buildResponsePacket(request.getType(), m_transport.m_pairMgr, new byte[0]));
			
			return MethodResult.NOT_CONNECTED;
		}
		
		MethodResult earlyOut = readWriteEarlyOutCheck(request);
		
		if(earlyOut != MethodResult.SUCCESS)
		{
			getManager().postEvent(listener, buildResponsePacket(request.getType(), m_transport.m_pairMgr, new byte[0]));
			return earlyOut;
		}
		
		
		m_mngr.postToUpdate(new Runnable()
		{
			@Override
			public void run()
			{
				addToQueue(request, listener);
			}
		});
		
		return MethodResult.SUCCESS;
	}
	
	/**
	 * Retrieves the count of services with the service type {@code serviceType}
	 */
	public final int serviceCount(UUID serviceType)
	{
		Iterable<GoIPAccessory> accessories = m_database;
		Iterable<GoIPService> services;
		
		int count = 0;
		
		for(GoIPAccessory acc : accessories)
		{
			services = acc.getServices();
			
			for(GoIPService service : services)
			{
				if(service.getObjectType().equals(serviceType))
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Sets the {@link AddBehavior} for the iid specified.
	 * <p>
	 * If an {@link AddBehavior} is set for an iid here, it will be used when sending a single write for that iid. If no
	 * behavior is set on this device, the manager's behavior map is used instead.
	 *
	 * @param iid - iid to set the {@link AddBehavior} for.
	 * @param addBehavior - {@link AddBehavior} that this iid will be modified with.
	 */
	public final void setAddBehavior(long iid, AddBehavior addBehavior)
	{
		if (mAddBehaviorMap == null)
		{
			mAddBehaviorMap = new HashMap<>();
		}
		mAddBehaviorMap.put(iid, addBehavior);
	}
	
	/**
	 * Optional callback to catch CLI responses whose request had no callback of its own.
	 */
	public final void setCliListener(CliListener cliListener)
	{
		m_cliListener = cliListener;
	}
	
	/**
	 * Optional callback to catch Command responses whose request had no callback of its own.
	 */
	public final void setCommandListener(CommandListener commandListener)
	{
		m_commandListener = commandListener;
	}

	/**
	 * Binds a {@link ConnectionFailListener} to all transports.
	 *
	 * @param failListener - The ConnectionFailListener for all transports
	 */
	public final void setConnectionFailListener(ConnectionFailListener failListener)
	{
		// Clears the stack, so earlier pushed listeners are lost.
		mConnectionFailStack.clear();
		mConnectionFailStack.push(failListener);
		
		Collection<PA_GoIPTransport> col = m_transportMap.values();
		
		for(PA_GoIPTransport transport : col)
		{
			transport.setConnectionFailListener(failListener);
		}
	}

	/**
	 * Sets a {@link GoIPManagerConfig.InitFactory} to this device, which overrides the default factory
	 * set in the {@link GoIPManager}'s config.
	 */
	public final void setInitTxnFactory(GoIPManagerConfig.InitFactory initTxnFactory)
	{
		m_initTxnFactory = initTxnFactory;
		// Only the current transport's init transaction is replaced. Other transports in the map
		// keep theirs.
		m_transport.m_initTransaction = getInitTxn();
	}
	
	/**
	 * The response is ignored.
	 */
	public final void setLogLevel(int level)
	{
		send(new LogSetConfigurationRequest(level), new LogSetConfigurationListener()
		{
			@Override
			public void onEvent(LogSetConfigurationResponse _event)
			{
			}
		});
	}
	
	public final void setMasterPairingResultListener(MasterPairingResultListener listener)
	{
		m_masterPairingResultListener = listener;
	}
	
	/**
	 * Sets the name for this device.
	 */
	public final void setName(String name)
	{
		m_deviceName = name;
	}
	
	public final void setNotificationListener(NotifyListener listener)
	{
		m_notifyListener = listener;
	}
	
	public void setOptionalFeatureChecker(OptionalFeatureChecker checker)
	{
		m_optionalFeatureChecker = checker;
	}
	
	final void setOtaStatusListener(P_OtaStatusListener listener)
	{
		mOtaStatusListener = listener;
	}
	
	/**
	 * Optional callback to catch read responses whose request had no callback of its own.
	 */
	public final void setReadListener(ReadListener readListeners)
	{
		m_readListener = readListeners;
	}
	
	/**
	 * To be called by end developer. Sets and retains a {@link DeviceStateListener} to catch state changes.
	 * <p>
	 * This method will clear the current stack of state listeners and set only this listener.
	 */
	public final void setStateListener(DeviceStateListener listener)
	{
		m_stateListenerStack.clear();
		m_stateListenerStack.push(listener);
	}
	
	/**
	 * Sets the transport detection listener for this device. When none is set, the manager's listener is used.
	 */
	public final void setTransportDetectionListener(TransportDetectionListener transportDetectionListener)
	{
		m_transportDetectionListener = transportDetectionListener;
	}
	
	public final void setUpdateListener(UpdateListener listener)
	{
		mUpdateListener = listener;
	}
	
	/**
	 * Sets the WiFi credentials on the device.
	 *
	 * @param callback - Callback for the operation, or null.
	 * @param networkName - The name of the WiFi network to configure the device to connect to.
	 * @param securityType - The security type.
	 * @param password - The password for the WiFi network.
	 */
	public final void setWifiConfig(String networkName, GoIPWifiSecurity securityType, String password, WifiSetConfigListener callback)
	{
		send(new WifiSetConfigRequest(networkName, securityType, password), callback);
	}
	
	/**
	 * Optional callback to catch write responses whose request had no callback of its own.
	 */
	public final void setWriteListener(WriteListener writeListeners)
	{
		m_writeListener = writeListeners;
	}
	
	/**
	 * The listener is set before the request goes out, so results can arrive before the start
	 * response. SCANNING_BLE is added only on success.
	 */
	public final void startBleScan(String ibeaconFilter, BleScanResultListener bleScanResultListener)
	{
		m_bleScanListener = bleScanResultListener;
		send(new StartBleScanRequest(ibeaconFilter), new StartBleScanListener()
		{
			@Override
			public void onEvent(final StartBleScanResponse e)
			{
				if(e.wasSuccess())
					stateManager().startChange().add(GoIPDeviceState.SCANNING_BLE).complete(GoIPDevice.this);
				else
				{
					getManager().postToMain(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_bleScanListener != null)
								m_bleScanListener.onError(e.getError());
						}
					});
				}
			}
		});
	}
	
	/**
	 * This method will start the log monitor.
	 */
	public final void startLogMonitor(LogMessageListener listener)
	{
		m_logMessageListener = listener;
		send(new CommandRequest(GoIPPacket.CMD_TYPE_LOG_START_MONITOR), new CommandListener()
		{
			@Override
			public void onEvent(CommandResponse _event)
			{
				if(_event.wasSuccess())
				{
					stateManager().startChange();
					stateManager().add(GoIPDeviceState.MONITORING_LOG);
					stateManager().complete(GoIPDevice.this);
				}
			}
		});
	}
	
	/**
	 * Starts scanning for WiFi networks.
	 * <p>
	 * The listener will receive each newly found network. If the scan could not be started, the listener's error callback is called.
	 * 
	 * @param listener - Listener to catch network updates.
	 */
	public final void startWifiScan(final WifiScanResultListener listener)
	{
		m_wifiScanListener = listener;
		send(new CommandRequest(GoIPPacket.CMD_TYPE_WIFI_START_SCAN), new CommandListener()
		{
			@Override
			public void onEvent(CommandResponse _event)
			{
				if(_event.wasSuccess())
				{
					stateManager().startChange().add(GoIPDeviceState.SCANNING_WIFI).complete(GoIPDevice.this);
				}
				else
				{
					if(m_wifiScanListener != null)
					{
						m_wifiScanListener.onError(_event.getError());
					}
				}
			}
		});
	}
	
	/**
	 * The listener is cleared at once, so results arriving before the stop response are dropped.
	 * The device list is kept unless the stop succeeds.
	 */
	public final void stopBleScan()
	{
		m_bleScanListener = null;
		send(new StopBleScanRequest(), new StopBleScanListener()
		{
			@Override
			public void onEvent(StopBleScanResponse e)
			{
				if(e.wasSuccess())
				{
					stateManager().startChange().remove(GoIPDeviceState.SCANNING_BLE).complete(GoIPDevice.this);
					mBleDevices.clear();
				}
			}
		});
	}
	
	/**
	 * This method will stop the log monitor.
	 */
	public final void stopLogMonitor()
	{
		m_logMessageListener = null;
		send(new CommandRequest(GoIPPacket.CMD_TYPE_LOG_STOP_MONITOR), new CommandListener()
		{
			@Override
			public void onEvent(CommandResponse _event)
			{
				if(_event.wasSuccess())
				{
					stateManager().startChange();
					stateManager().remove(GoIPDeviceState.MONITORING_LOG);
					stateManager().complete(GoIPDevice.this);
				}
			}
		});
	}
	
	/**
	 * Stops the WiFi network scan.
	 */
	public final void stopWifiScan()
	{
		m_wifiScanListener = null;
		send(new CommandRequest(GoIPPacket.CMD_TYPE_WIFI_STOP_SCAN), new CommandListener()
		{
			@Override
			public void onEvent(CommandResponse _event)
			{
				if(_event.wasSuccess())
				{
					stateManager().remove(GoIPDeviceState.SCANNING_WIFI);
					mNetworks.clear();
				}
			}
		});
	}
	
	public final SwitchTransportResult switchTransport(GoIPTransportType type)
	{
		return switchTransport(type, TransportDetectionListener.ConnectedAction.SWITCH_TRANSPORT);
	}
	
	final P_GoIPDeviceStateManager stateManager()
	{
		return m_stateManager;
	}
	
	/**
	 * Takes the bytes of a timed-out packet. The head is removed only if rebuilding its packet
	 * gives the same bytes. processingSend is cleared in both cases, so the queue keeps moving.
	 */
	final void timeOutSend(byte[] data)
	{
		Send send = m_sendQueue.peekFirst(); 
		
		if(send != null)
		{
			byte[] sendData = send.request.buildPacket(this);
			
			if(Arrays.equals(sendData, data))
			{
				if(send.listener != null)
				{
					send.listener.onEvent(buildResponsePacket(send.request.getType(), null, new byte[0]).setError(GoIPPacket.Error.TIMED_OUT));
				}
				synchronized (sendLock)
				{
					m_sendQueue.poll();
				}
				getLogger().i(TAG, "Send request timed out on device with pairing id: " + getPairingId());
			}
			else
			{
				getLogger().e(TAG, "Send request timed out, but wasn't removed from the queue! Pairing id: " + getPairingId());
			}
			
			processingSend = false;
		}
	}
	
	@Override
	public final String toString()
	{
		return Utils_String.concatString(m_deviceName, "[", m_pairingId.get(), "] ", m_stateManager.toString());
	}
	
	final int transportCount()
	{
		return m_transportMap.size();
	}
	
	public final void undiscover()
	{
		disconnectAllTransports();
		
		stateManager().startChange().add(GoIPDeviceState.UNDISCOVERED).complete(this);
		
		m_mngr.deviceMgr().onUndiscovery(this);
	}
	
	/**
	 * Updates the <b>EXTERNAL</b> (chip) firmware for the device.
	 *
	 * @param firmware - The new firmware, as a byte array.
	 * @param major - The major version of this firmware.
	 * @param minor - The minor version of this firmware.
	 * @param revision - The revision version of this firmware.
	 * @param listener - The callback to receive events for this firmware update.
	 */
	public final void updateExternalFirmware(byte[] firmware, byte major, byte minor, byte revision, FirmwareListener listener)
	{
		// PERFORMING_OTA is set before the firmware manager starts, so a second call fails with
		// ALREADY_PERFORMING_OTA. updateInternalFirmware follows the same rule.
		if(is(GoIPDeviceState.PERFORMING_OTA))
		{
			if(listener != null)
			{
				listener.onError(GoIPPacket.Error.ALREADY_PERFORMING_OTA);
			}
			return;
		}
		
		stateManager().startChange().add(GoIPDeviceState.PERFORMING_OTA).complete(this);
		
		mFirmwareManager.updateExternalFirmware(firmware, major, minor, revision, listener);
	}
	
	/**
	 * Updates the <b>INTERNAL</b> firmware for the device.
	 *
	 * @param firmware - The new firmware, as a byte array.
	 * @param major - The major version of this firmware.
	 * @param minor - The minor version of this firmware.
	 * @param revision - The revision version of this firmware.
	 * @param listener - The callback to receive events for this firmware update.
	 */
	public final void updateInternalFirmware(byte[] firmware, byte major, byte minor, byte revision, FirmwareListener listener)
	{
		if(is(GoIPDeviceState.PERFORMING_OTA))
		{
			if(listener != null)
			{
				listener.onError(GoIPPacket.Error.ALREADY_PERFORMING_OTA);
			}
			return;
		}
		
		stateManager().startChange().add(GoIPDeviceState.PERFORMING_OTA).complete(this);
		
		mFirmwareManager.updateInternalFirmware(firmware, major, minor, revision, listener);
	}
	
	// *************LOCKS*************************
	private final Object transportMapLock = new Object();
	private final Object sendLock = new Object();
	
	private boolean useProximity = true;
	
	/**
	 * Sets whether BLE proximity should be used when pairing with this device. Defaults to
	 * {@link GoIPManagerConfig#useBleProximityWhenPairing}.
	 *
	 * @param useProximity
	 */
	public final void useProximity(boolean useProximity)
	{
		this.useProximity = useProximity;
	}
	
	final boolean usesProximity()
	{
		return useProximity;
	}

	public MethodResult refreshDatabase(final P_DiscoveryListener listener)
	{
		// The database is cleared before the connection check, so a NOT_CONNECTED call still
		// leaves it empty. The maps are rebuilt only on success, and the listener is called either
		// way.
		m_database.clear();
		
		if(!is(GoIPDeviceState.INITIALIZED))
		{
			getManager().postEvent(listener, buildResponsePacket(GoIPRequest.RequestType.DISCOVERY, m_transport.m_pairMgr, new byte[0]));
			return MethodResult.NOT_CONNECTED;
		}
	
		m_stateManager.startChange();
		m_stateManager.add(GoIPDeviceState.DISCOVERING_SERVICES);
		m_stateManager.complete(this);
	
		P_DiscoveryRequest discovery = new P_DiscoveryRequest(GoIPPacket.OPTION_INCLUDE_ALL);
	
		return send(discovery, new P_DiscoveryListener()
		{
			@Override
			public void onEvent(P_DiscoveryResponse _event)
			{
				if(_event.wasSuccess())
				{
					mServiceIidSet.clear();
					m_charIidMap.clear();
					onServicesDiscovered(_event.getDatabase());
				}
				
				if(listener != null)
				{
					listener.onEvent(_event);
				}
			}
		});
	}
	
	public void newIoTTransport(Object customObject)
	{
		this.newTransport(GoIPTransportType.IOT, null, customObject);
	}
	
	public void newBleTransport(String address, Object customObject)
	{
		this.newTransport(GoIPTransportType.BLE, address, customObject);
	}
	
	public void newWifiTransport(InetAddress address, Object customObject)
	{
		this.newTransport(GoIPTransportType.WIFI, address, customObject);
	}

	private void enableNotification(final long aid, final long charIid, boolean enable, final WriteListener listener)
	{
		send(new WriteRequest(aid, charIid, GoIPPacket.VALUE_NAME_EVENT, GoIPPacket.VALUE_TYPE_BOOL, enable), listener);
	}

	public final void disableNotify(final long aid, UUID serviceType, UUID charType, WriteListener listener)
	{
		if(is(GoIPDeviceState.INITIALIZED))
			enableNotification(aid, serviceType, charType, false, listener);
	}

	public final void enableNotify(final long aid, UUID serviceType, UUID charType, WriteListener listener)
	{
		if(is(GoIPDeviceState.INITIALIZED))
			enableNotification(aid, serviceType, charType, true, listener);
	}

	public final long getCharIid(UUID characteristicUuid)
	{
		// A null service uuid never matches, so this lookup always uses service iid -1.
		return getCharIid(null, characteristicUuid);
	}

	public final long getServiceIid(UUID serviceUuid, String name)
	{
		for(UuidMapEntry serviceIid : mServiceIidSet)
		{
			if(serviceIid.uuid.equals(serviceUuid) && (serviceIid.name.equals(name) == true))
			{
				return serviceIid.iid;
			}
		}

		return -1;
	}

	public final MethodResult connect(String password, DeviceStateListener stateListener, ConnectionFailListener failListener)
	{
		setStateListener(stateListener);
		return connect(password, failListener);
	}

	public final void disableNotify(final long aid, final long charIid, WriteListener listener)
	{
		if(is(GoIPDeviceState.INITIALIZED))
			enableNotification(aid, charIid, false, listener);
	}

	public final void enableNotify(final long aid, final long charIid, WriteListener listener)
	{
		if(is(GoIPDeviceState.INITIALIZED))
			enableNotification(aid, charIid, true, listener);
	}

	public final MethodResult connect(DeviceStateListener stateListener, ConnectionFailListener failListener)
	{
		setStateListener(stateListener);
		return connect(failListener);
	}

	public final MethodResult factoryReset()
	{
		return factoryReset(null);
	}

	public final MethodResult factoryResetHard()
	{
		return factoryResetHard(null);
	}

	public final MethodResult reboot()
	{
		return reboot(null);
	}

	public final void disableNotify(long charIid, WriteListener listener)
	{
		if(is(GoIPDeviceState.INITIALIZED))
			enableNotification(getAid(), charIid, false, listener);
	}

	public final void enableNotify(long charIid, WriteListener listener)
	{
		if(is(GoIPDeviceState.INITIALIZED))
			enableNotification(getAid(), charIid, true, listener);
	}

	/**
	 * The whole fail-listener stack is replaced with failCallback first, so even the early
	 * failures below reach it. Checks in order: IOT needs internet access, a setup password is
	 * needed unless BLE proximity is used, and the device must not already be connected or
	 * connecting.
	 */
	public final MethodResult connect(ConnectionFailListener failCallback)
	{
		setConnectionFailListener(failCallback);

		if((getTransportType() == GoIPTransportType.IOT)
				&& (getManager().hasInternetAccess() == false))
		{
			ConnectionFailListener.ConnectionFailEvent event = m_transport.newFailEvent(ConnectionFailListener.Status.NETWORK_UNREACHABLE);

			dispatchEvent(getConnectionFailListener(), event);

			return MethodResult.NETWORK_UNREACHABLE;
		}

		if(useProximity == false)
		{
			// BLE Proximity is the only time this isn't needed.

			if(TextUtils.isEmpty(m_setupPassword))
			{
				ConnectionFailListener.ConnectionFailEvent event = m_transport.newFailEvent(ConnectionFailListener.Status.NO_PASSWORD);

				dispatchEvent(getConnectionFailListener(), event);

				return MethodResult.EMPTY_PASSWORD;
			}
		}

		if(isAny(GoIPDeviceState.CONNECTED, GoIPDeviceState.CONNECTING_OVERALL))
		{
			ConnectionFailListener.ConnectionFailEvent event = m_transport.newFailEvent(ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED);

			dispatchEvent(getConnectionFailListener(), event);

			return MethodResult.TRANSPORT_FAILURE;
		}

		return MethodResult.fromConnectionFailStatus(m_connectionMgr.connect(this.getConnectionFailListener(), getTransportType()));
	}

	public final GoIPCharacteristic getCharacteristic(long aid, UUID charType)
	{
		Iterable<GoIPAccessory> accessories = m_database;

		for(GoIPAccessory acc : accessories)
		{
			if(acc.getAid() != aid)
			{
				continue;
			}

			Iterable<GoIPService> services = acc.getServices();

			for(GoIPService service : services)
			{
				Iterable<GoIPCharacteristic> chars = service.getCharacteristics();

				for(GoIPCharacteristic ch : chars)
				{
					if(ch.getObjectType().equals(charType))
					{
						return ch;
					}
				}
			}
		}

		return GoIPCharacteristic.NULL;
	}

	/**
	 * Only records the target and sets SWITCHING_TRANSPORT; onUpdate performs the switch once no
	 * send is in flight. Both the target and the current transport are put in the map, so the old
	 * one can later be disconnected or invalidated by type. A NULL target is never stored.
	 */
	final void switchTransport(PA_GoIPTransport newTr, TransportDetectionListener.ConnectedAction action)
	{
		mConnectAction = action;
		
		if(newTr.getTransportType() != GoIPTransportType.NULL)
		{
			if(!m_transportMap.containsKey(newTr.getTransportType()))
			{
				// Write error on log
				getLogger().e(TAG, "Transport Map doesn't contain transport " + newTr.getTransportType() + "! Adding it now.");
				synchronized (transportMapLock)
				{
					m_transportMap.put(newTr.getTransportType(), newTr);
				}
			}
			
			if(!m_transportMap.containsKey(m_transport.getTransportType()))
			{
				// Write error on log
				getLogger().e(TAG, "Transport Map doesn't contain current transport " + newTr.getTransportType() + "! Adding it now.");
				synchronized (transportMapLock)
				{
					m_transportMap.put(m_transport.getTransportType(), m_transport);
				}
			}
		}
		
		mSwitchToTransportType = newTr.getTransportType();
		
		m_stateManager.startChange();
		m_stateManager.add(GoIPDeviceState.SWITCHING_TRANSPORT);
		m_stateManager.complete(this);
	}

	public final SwitchTransportResult switchTransport(GoIPTransportType type, TransportDetectionListener.ConnectedAction action)
	{
		PA_GoIPTransport newTr = m_transportMap.get(type);

		if(newTr == null)
		{
			return SwitchTransportResult.TRANSPORT_NOT_FOUND;
		}

		// A switch away from an INITIALIZED transport to one not yet INITIALIZED is refused. From
		// a non-initialized current transport, any mapped target is allowed.
		boolean currentInitialized = is(GoIPDeviceState.INITIALIZED);
		boolean targetInitialized = newTr.m_transportStateManager.is(GoIPDeviceState.INITIALIZED);

		if(currentInitialized && !targetInitialized)
		{
			return SwitchTransportResult.NEW_TRANSPORT_NOT_CONNECTED;
		}

		switchTransport(newTr, action);
		return SwitchTransportResult.SUCCESS;
	}

	public final GoIPCharacteristic getCharacteristic(long aid, long charIid)
	{
		Iterable<GoIPAccessory> accessories = m_database;

		for(GoIPAccessory acc : accessories)
		{
			if(acc.getAid() != aid)
			{
				continue;
			}

			Iterable<GoIPService> services = acc.getServices();

			for(GoIPService service : services)
			{
				Iterable<GoIPCharacteristic> chars = service.getCharacteristics();

				for(GoIPCharacteristic ch : chars)
				{
					if(ch.getIid() == charIid)
					{
						return ch;
					}
				}
			}
		}

		return GoIPCharacteristic.NULL;
	}
	
	// ****************************************************
	// ** Inner classes & interfaces
	// ****************************************************
	
	public enum ForceSwitchResult
	{
		/**
		 * The force switch operation was successful
		 */
		SUCCESS,
		
		/**
		 * The force switch operation failed because the transport was not in the transport map.
		 */
		NOT_IN_TRANSPORT_MAP
	}
	
	/**
	 * What to do with the previous transport when force switching a {@link GoIPDevice}
	 */
	public enum ForceSwitchOption
	{
		/**
		 * Force disconnects the previous {@link PA_GoIPTransport}
		 */
		DISCONNECT,
		
		/**
		 * Invalidates, disconnects, and removes from the {@link GoIPDevice} the previous connected {@link PA_GoIPTransport}
		 */
		INVALIDATE,
		
		/**
		 * Simply switches the new {@link PA_GoIPTransport}, but does nothing to the previous transport.
		 */
		DO_NOTHING
	}
	
	public enum OptionalFeature
	{
		/**
		 * Toggle subscription to a particular notification.
		 */
		NotificationToggleRequest,
	}
	
	/**
	 * Optionally checks which optional features this device supports.
	 */
	public interface OptionalFeatureChecker
	{
		/**
		 * @return {@code true} if the feature is allowed, {@code false} otherwise.
		 */
		boolean checkOptionalFeature(OptionalFeature feature, GoIPDevice device);
	}
	
	public interface SwitchToWifiListener
	{
		/**
		 * Called when the GoIPDevice has been switched to the Wifi transport.
		 */
		void onConnected();
		
		/**
		 * Called if the switch fails.
		 *
		 * @param errorCode - The error that occurred.
		 */
		void onError(GoIPPacket.Error errorCode);
	}
	
	/**
	 * One queued request. timeStamp stays null until onUpdate dispatches it.
	 */
	static final class Send
	{
		private final ResponseListener listener;
		private final GoIPRequest request;
		private Long timeStamp;
		
		Send(GoIPRequest request, ResponseListener listener)
		{
			this.listener = listener;
			this.request = request;
		}
		
		ResponseListener listener()
		{
			return listener;
		}
		
		GoIPRequest request()
		{
			return request;
		}
		
		Long timeStamp()
		{
			return timeStamp;
		}
		
		void timeStamp(long stamp)
		{
			this.timeStamp = stamp;
		}
	}
	
	public interface UpdateListener
	{
		void onUpdate(long time);
	}

	/**
	 * Only a WIFI timeout is acted on. With disconnectOnKeepAliveTimeOut, the OTA states are
	 * cleared first so a later onInitialized does not resume the firmware update. The device then
	 * disconnects unintentionally, and queued requests fail with IMPLICIT_DISCONNECT.
	 */
	private final class KeepAliveListener implements ReadListener
	{
		@Override
		public void onEvent(ReadResponse event)
		{
			if(!event.wasSuccess())
			{
				if(event.getError() == GoIPPacket.Error.TIMED_OUT)
				{
					// Is wifi transport & we timed out...could have a bad socket connection
					if(getTransportType() == GoIPTransportType.WIFI)
					{
						if(getManager().getConfig().disconnectOnKeepAliveTimeOut == true)
						{
							if(is(GoIPDeviceState.PERFORMING_OTA))
							{
								stateManager().startChange().removeAll(GoIPDeviceState.PERFORMING_OTA, GoIPDeviceState.COMMITTING_OTA, GoIPDeviceState.DOWNLOADING_OTA).complete(event.device());
							}

							disconnect_private(true, false);
						}
						else
						{
							getManager().postError(GoIPError.KEEP_ALIVE_TIMED_OUT, "Keep alive timed out! May have a bad socket connection.");
						}
					}
				}
			}
		}
	}
}
