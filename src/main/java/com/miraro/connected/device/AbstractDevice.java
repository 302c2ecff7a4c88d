/*
 * Models one product in the app on top of a ProductDevice connection that several AbstractDevice
 * objects can share; findRelatedDevices and findApex use that sharing together with apexState to
 * relate them. Feature getters go through getComponent, which asks the connection for a feature
 * chosen by class and apexState, and callers such as supportsNightlight treat null as the feature
 * being absent. Stored fields round-trip through toJson, fromJson and loadFromJson, and setters
 * such as setPairingId, setProductType and setCustomName call persist(), which hands this object
 * to DeviceRegistry. Secondary pairing and its removal each race a device response against a
 * Handler timeout, with an AtomicBoolean letting only the first finisher post a ProductEvent. The
 * rectangle image reaches the UI through LiveData, from an internal file or from a bundled
 * drawable held in a shared weak cache.
 */
package com.miraro.connected.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.eventbus.EventBus;
import app.analytics.AnalyticsLogger;
import app.events.ProductEvent;
import app.colors.BulbType;
import app.colors.DeviceCategory;
import app.colors.ErrorCode;
import app.colors.ProductType;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPManager;
import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.MethodResult;
import com.cyritro.gattoip.VoiceControlPairingListener;
import com.cyritro.gattoip.VoiceControlRemovePairingListener;
import com.cyritro.gattoip.config.GoIPWifiStatus;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.InitiateMasterPairingListener;
import com.cyritro.gattoip.packet.InitiateMasterPairingRequest;
import com.cyritro.gattoip.packet.RemoveSlavePairingListener;
import com.cyritro.gattoip.packet.RemoveSlavePairingRequest;
import com.cyritro.gattoip.packet.WifiGetConfigListener;
import com.cyritro.gattoip.packet.WifiGetConfigRequest;
import com.cyritro.gattoip.packet.WifiGetConfigResponse;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.PreferenceStore;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product shown in the app, backed by a {@link ProductDevice} connection.
 */
public abstract class AbstractDevice {

	/**
	 * Shared by all products and keyed by drawable resource name. Values are weak references, so
	 * the garbage collector can reclaim a bitmap no one else holds, and loadBitmap then decodes it
	 * again.
	 */
	private static final ConcurrentHashMap<String, WeakReference<Bitmap>> bitmapCache = new ConcurrentHashMap<>();

	/**
	 * Set only by attachConnection. Many methods dereference it without a null check, so a product
	 * built with the String constructor must be attached before use; fromJson attaches it before
	 * loadFromJson runs.
	 */
	private ProductDevice deviceConnection;
	private String wifiNetworkSsid;
	/**
	 * Key for this product. fromJson reads the prefixes ":bottom:" and ":light:" from it to pick a
	 * subclass, and getRectangleImageName and the preference key for the image timestamp derive
	 * from it.
	 */
	String address;
	private String name;

	private BulbType indicatorMode = BulbType.LED;
	private DeviceCategory productType;
	private MutableLiveData<String> customName = new MutableLiveData<>();
	private String squareImageId = null;
	private String rectangleImageId = null;
	private MutableLiveData<Bitmap> rectangleImage = new MutableLiveData<>();
	/**
	 * -1 means not yet read; getRectangleTimestamp replaces it with the stored preference value,
	 * or 0 when none is stored.
	 */
	private long rectangleTimestamp = -1;
	private MutableLiveData<Boolean> flagLiveData = new MutableLiveData<>();
	protected long lastEnergyUsageReset;
	private long lastFilterReset;
	String pairingId;
	/**
	 * -1 is the default. isApex treats -1 and 1 as apex, and getComponent passes the value to the
	 * connection when it looks up features.
	 */
	int apexState = -1;
	/**
	 * getCachedId returns this only after the current Home's assignRoomOrder() has run; with no
	 * current home it returns hashCode() instead.
	 */
	transient int cachedId = 0;

	/**
	 * resolveProductType calls the abstract getModel() before any subclass constructor body runs,
	 * so getModel() must not depend on subclass fields.
	 */
	public AbstractDevice() {
		productType = resolveProductType();
	}

	/**
	 * Maps a stored deviceType string to a subclass by comparing it with each subclass's
	 * typeName(). It returns null for an unknown string, and fromJson then falls back to the
	 * stored model id.
	 */
	private static AbstractDevice createDevice(String type, String key) {
		if (Switch.typeName().equals(type)) {
			return new Switch(key);
		} else if (OutdoorSwitch.typeName().equals(type)) {
			return new OutdoorSwitch(key);
		} else if (Socket.typeName().equals(type)) {
			return new Socket(key);
		} else if (Thermostat.typeName().equals(type)) {
			return new Thermostat(key);
		} else if (WallSwitch.typeName().equals(type)) {
			return new WallSwitch(key);
		} else if (OutletTop.typeName().equals(type)) {
			return new OutletTop(key);
		} else if (OutletBottom.typeName().equals(type)) {
			return new OutletBottom(key);
		} else if (Dimmer.typeName().equals(type)) {
			return new Dimmer(key);
		} else if (InstantSwitch.typeName().equals(type)) {
			return new InstantSwitch(key);
		} else if (SmartFan.typeName().equals(type)) {
			return new SmartFan(key);
		} else if (SmartFanLight.typeName().equals(type)) {
			return new SmartFanLight(key);
		}
		return null;
	}

	/**
	 * Decides whether a secondary status counts toward the instant switch limit. Null, or owned by
	 * another connection, gives false. A feature that is not ready counts every owned status as
	 * valid. Otherwise it is valid when its master id matches this product's on/off service iid,
	 * when the master id is null, or when findOwner() finds nothing.
	 */
	private boolean isValidSecondary(SecondaryStatusFeature.SecondaryStatus secondaryStatus) {
		if (secondaryStatus == null) {
			return false;
		}
		SecondaryStatusFeature statusFeature = secondaryStatus.getOwner();
		if (statusFeature == null || statusFeature.getDevice() != getConnection()) {
			return false;
		}
		if (!statusFeature.isReady()) {
			return true;
		}
		Long currentServiceIid = null;
		OnOffControl onOffControl = getOnOffControl();
		if (onOffControl != null) {
			currentServiceIid = onOffControl.getServiceIid();
		}
		if (currentServiceIid != null && currentServiceIid.equals(secondaryStatus.getMasterId())) {
			return true;
		}
		if (secondaryStatus.getMasterId() == null) {
			return true;
		}
		if (secondaryStatus.findOwner() == null) {
			return true;
		}
		return false;
	}

	/**
	 * Asynchronous. It does nothing when the connection has no GoIP device, and otherwise
	 * onWifiConfig handles the reply.
	 */
	private void requestWifiConfig() {
		WifiGetConfigRequest request = new WifiGetConfigRequest();
		GoIPDevice device = deviceConnection.getGoIPDevice();
		if (device != null) {
			device.send(request, (WifiGetConfigListener) response -> onWifiConfig(response));
		}
	}

	private void onWifiConfig(WifiGetConfigResponse response) {
		// The SSID is stored, and persisted through setWifiNetworkSsid, only on success with
		// LINKUP, JOINED and CONFIGURED all set. Any other reply keeps the previous SSID.
		if (response.wasSuccess()
			&& response.isAll(GoIPWifiStatus.LINKUP, GoIPWifiStatus.JOINED, GoIPWifiStatus.CONFIGURED)) {
			setWifiNetworkSsid(response.getSsid());
		}
	}

	void updateWifiNetworkSsid() {
		requestWifiConfig();
	}

	/**
	 * pairedTo may be an AbstractDevice, whose address becomes the partner id, or a
	 * SecondaryStatus, whose key is used. Anything else fails at once. Up to four paths can end
	 * the attempt: the pairing result listener, a failed response, a send that does not return
	 * SUCCESS, and a 90 s timeout. The shared `handled` flag lets only the first of these post an
	 * outcome.
	 */
	public void startSecondaryPairing(Object pairedTo) {
		AbstractDevice apex = pairedTo instanceof AbstractDevice ? (AbstractDevice) pairedTo : null;
		SecondaryStatusFeature.SecondaryStatus status = pairedTo instanceof SecondaryStatusFeature.SecondaryStatus ? (SecondaryStatusFeature.SecondaryStatus) pairedTo : null;
		if (apex == null && status == null) {
			EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_FAILED, this);
			return;
		}
		String partnerId = apex != null ? apex.getAddress() : status.getKey();
		// getOnOffControl() must return a control here. Its service iid goes into the request and
		// is later compared with a status's master id in isPairedSecondary.
		Long serviceIid = getOnOffControl().getServiceIid();
		final AtomicBoolean handled = new AtomicBoolean(false);
		// The result listener is registered before the request is sent, so a result that comes
		// back quickly still finds it.
		getConnection().getGoIPDevice().setMasterPairingResultListener(response -> {
			Logger.log("Master pairing result: " + response);
			if (!handled.compareAndSet(false, true)) {
				return;
			}
			long result = response.getResult();
			// Result 0 means success. The feature's state is reset and, 2000 ms later, re-read.
			// Proximity and unavailable codes, the max-peers code and any other code each map to
			// their own ErrorCode.
			if (result == 0) {
				SecondaryStatusFeature secondaryPairing = getSecondaryPairing();
				secondaryPairing.resetState();
				// The no-argument Handler binds to the calling thread's Looper, so this callback
				// and startSecondaryPairing itself must run on a Looper thread.
				new Handler().postDelayed(secondaryPairing::requestRefresh, 2000);
				EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_SUCCESS, this);
			} else if (result == GoIPPacket.Error.PAIRING_NOT_IN_PROXIMITY.getCode() || result == GoIPPacket.Error.PAIRING_UNAVAILABLE.getCode()) {
				EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_FAILED, this, ErrorCode.InstantSwitch_ProximityError, result);
			} else if (result == GoIPPacket.Error.PAIRING_MAX_PEERS.getCode()) {
				EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_FAILED, this, ErrorCode.InstantSwitch_MaxPeers, result);
			} else {
				EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_FAILED, this, ErrorCode.InstantSwitch_PairingFailed, result);
			}
		});
		InitiateMasterPairingRequest request = new InitiateMasterPairingRequest(partnerId, serviceIid);
		EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_STARTED, this);
		// Two distinct start failures are reported. A send that does not return SUCCESS posts
		// PairingFailedToStartApp. A response that reports failure posts PairingFailedToStart and
		// unregisters the result listener.
		if (deviceConnection.sendRequest(request, (InitiateMasterPairingListener) response -> {
			if (!response.wasSuccess()) {
				if (handled.compareAndSet(false, true)) {
					EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_FAILED, this, ErrorCode.InstantSwitch_PairingFailedToStart);
				}
				deviceConnection.goIpDevice.setMasterPairingResultListener(null);
			}
		}) != MethodResult.SUCCESS) {
			if (!handled.compareAndSet(false, true)) {
				return;
			}
			EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_FAILED, this, ErrorCode.InstantSwitch_PairingFailedToStartApp);
		}

		// A timeout after 90000 ms. It posts a failure only when no other path has claimed
		// `handled`, so a success or an earlier failure makes it a no-op.
		new Handler().postDelayed(() -> {
			if (!handled.compareAndSet(false, true)) {
				return;
			}
			EventBus.getInstance().postWithArgs(ProductEvent.SECONDARY_PAIR_FAILED, this, ErrorCode.InstantSwitch_PairingAppTimeOut);
		}, 90000);
	}

	/**
	 * REMOVE_SECONDARY_PAIR_STARTED is always posted first, even when validation then fails. A
	 * status counts as removable only when isPairedSecondary accepts it.
	 */
	public void removeSecondaryPairing(SecondaryStatusFeature.SecondaryStatus secondaryStatus) {
		EventBus.getInstance().postWithArgs(ProductEvent.REMOVE_SECONDARY_PAIR_STARTED, this, secondaryStatus);
		final SecondaryStatusFeature statusFeature = getSecondaryPairing();
		if (secondaryStatus == null || !isPairedSecondary(secondaryStatus)) {
			EventBus.getInstance().postWithArgs(ProductEvent.REMOVE_SECONDARY_PAIR_FAILED, this, secondaryStatus);
			return;
		}
		final AtomicBoolean handled = new AtomicBoolean(false);
		RemoveSlavePairingRequest request = new RemoveSlavePairingRequest(secondaryStatus.getKey());
		deviceConnection.sendRequest(request, (RemoveSlavePairingListener) response -> {
			if (!handled.compareAndSet(false, true)) {
				return;
			}
			// Whatever the response, the status is dropped locally and the feature is reset and
			// re-read. Only the success event depends on wasSuccess().
			statusFeature.removeStatus(secondaryStatus);
			statusFeature.resetState();
			statusFeature.requestRefresh();
			if (response.wasSuccess()) {
				EventBus.getInstance().postWithArgs(ProductEvent.REMOVE_SECONDARY_PAIR_SUCCESS, this, secondaryStatus);
			} else {
				EventBus.getInstance().postWithArgs(ProductEvent.REMOVE_SECONDARY_PAIR_FAILED, this, secondaryStatus);
			}
		});

		// If no response arrives within 60000 ms, the same local clean-up runs but the outcome is
		// reported as a failure.
		new Handler().postDelayed(() -> {
			if (!handled.compareAndSet(false, true)) {
				return;
			}
			statusFeature.removeStatus(secondaryStatus);
			statusFeature.resetState();
			statusFeature.requestRefresh();
			EventBus.getInstance().postWithArgs(ProductEvent.REMOVE_SECONDARY_PAIR_FAILED, this, secondaryStatus);
		}, 60000);
	}

	/**
	 * Runs on each stored-field change, with no batching. DeviceRegistry receives the product and
	 * decides how to save it.
	 */
	private void persist() {
		DeviceRegistry.getInstance().onHomeDeviceChanged(this);
	}

	/**
	 * Registers this product with the connection and copies productKey into pairingId;
	 * loadFromJson later overwrites pairingId with the stored value. The name is taken from the
	 * GoIP device only when it is still unset.
	 */
	private void attachConnection(ProductDevice connection) {
		deviceConnection = connection;
		connection.addConnection(this);
		pairingId = connection.productKey;
		if (name == null) {
			name = deviceConnection.getGoIPDevice() != null ? deviceConnection.getGoIPDevice().getName() : name;
		}
	}

	protected abstract String getDeviceType();

	public abstract ProductType getModel();

	public boolean hasCachedImage() {
		return AppUtils.internalFileExists(getRectangleImageName());
	}

	/**
	 * Every typed feature getter below funnels through here and casts the result to the class it
	 * asked for.
	 */
	private DeviceFeature getComponent(Class<? extends DeviceFeature> featureClass) {
		return deviceConnection.getComponent(featureClass, this.apexState);
	}

	public FanController getFanController() {
		return (FanController) getComponent(FanController.class);
	}

	public DimmerConfig getDimmerConfig() {
		return (DimmerConfig) getComponent(DimmerConfig.class);
	}

	public LightColorFeature getLightColorFeature() {
		return (LightColorFeature) getComponent(LightColorFeature.class);
	}

	public BrightnessFeature getBrightnessFeature() {
		return (BrightnessFeature) getComponent(BrightnessFeature.class);
	}

	public DeviceInfoFeature getDeviceInfoFeature() {
		return (DeviceInfoFeature) getComponent(DeviceInfoFeature.class);
	}

	public ThermoDiagnosticsFeature getDiagnostics() {
		return (ThermoDiagnosticsFeature) getComponent(ThermoDiagnosticsFeature.class);
	}

	public FilterMonitor getFilterMonitor() {
		return (FilterMonitor) getComponent(FilterMonitor.class);
	}

	public ScheduleManager getScheduleManager() {
		return (ScheduleManager) getComponent(ScheduleManager.class);
	}

	public PowerInfoFeature getPowerInfoFeature() {
		return (PowerInfoFeature) getComponent(PowerInfoFeature.class);
	}

	public OnOffControl getOnOffControl() {
		return (OnOffControl) getComponent(OnOffControl.class);
	}

	public OutletFeature getOutletFeature() {
		return (OutletFeature) getComponent(OutletFeature.class);
	}

	public ThermostatTuningController getTuning() {
		return (ThermostatTuningController) getComponent(ThermostatTuningController.class);
	}

	public ThermostatOverride getThermostatOverride() {
		return (ThermostatOverride) getComponent(ThermostatOverride.class);
	}

	public ThermostatDisplay getDisplay() {
		return (ThermostatDisplay) getComponent(ThermostatDisplay.class);
	}

	public ThermostatLock getLock() {
		return (ThermostatLock) getComponent(ThermostatLock.class);
	}

	public ThermostatController getThermostatController() {
		return (ThermostatController) getComponent(ThermostatController.class);
	}

	public ThermostatFan getThermostatFan() {
		return (ThermostatFan) getComponent(ThermostatFan.class);
	}

	/**
	 * The control that turns this device on and off in groups. SmartFan and SmartFanLight pick
	 * their half of the fan switch.
	 */
	public OnOffControl getPrimaryControl() {
		return getOnOffControl();
	}

	/**
	 * Returns the FanController typed as an OnOffControl, so group on/off code can drive the fan
	 * half.
	 */
	public OnOffControl getFanControl() {
		return getFanController();
	}

	public OnOffControl getLightControl() {
		return getBrightnessFeature();
	}

	/**
	 * Nightlight support is decided only by whether a LightColorFeature is present.
	 */
	public boolean supportsNightlight() {
		return getLightColorFeature() != null;
	}

	/**
	 * Reads the state of every feature from the device, once per connection.
	 */
	public void loadComponents() {
		// Nothing is read when the connection has no discovered device.
		if (deviceConnection.hasDevice()) {
			deviceConnection.refreshState();
		}
	}

	public final int getColorPickerImageRes() {
		return getModel().getColorPickerImageRes();
	}

	public final int getColorPickerLedImageRes() {
		return getModel().getColorPickerLedImageRes();
	}

	public final int getOtaImageRes() {
		return getModel().getOtaImageRes();
	}

	public final int getSupportImageRes() {
		return getModel().getSupportImageRes();
	}

	public final String getDefaultImageName() {
		return getModel().getImageKey();
	}

	/**
	 * Order matters. The PNG is saved under getRectangleImageName(), the GMT time is stamped into
	 * preferences, and the bitmap is published; setRectangleImage clears rectangleImageId so the
	 * image counts as custom. The state is then persisted and an upload is queued.
	 */
	public void applyCustomImage(Bitmap newImage) {
		AppUtils.saveBitmapAsPng(newImage, getRectangleImageName());
		setRectangleTimestamp(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
		setRectangleImage(newImage);
		AnalyticsLogger.logIsHome(false);
		persist();
		PhotoSyncManager.getInstance().queuePhotoUpload(this);
	}

	public LiveData<Boolean> getRegistrationResult() {
		return getConnection().getRegistrationResult();
	}

	public MutableLiveData<Boolean> getFlagLiveData() {
		return this.flagLiveData;
	}

	public String getWifiNetworkSsid() {
		return this.wifiNetworkSsid;
	}

	public ScheduleManager.ScheduleAttribute getModeType() {
		return ScheduleManager.ScheduleAttribute.Switch;
	}

	public ScheduleManager.ScheduleAttribute[] getSupportedModes() {
		return new ScheduleManager.ScheduleAttribute[0];
	}

	/**
	 * Lazily loads the stored value once, so later calls skip the preference read.
	 */
	public long getRectangleTimestamp() {
		if (rectangleTimestamp == -1) {
			rectangleTimestamp = PreferenceStore.getLong("CUSTOM_IMAGE_TIMESTAMPS", "CUSTOM_RECTANGLE_IMAGE_TIMESTAMP" + getAddress(), 0);
		}
		return rectangleTimestamp;
	}

	/**
	 * Without a connection or a GoIP device, the listener, if any, receives onError() at once and
	 * no pairing is attempted.
	 */
	public void startVoiceControlPairing(String command, byte[] signature, VoiceControlPairingListener listener) {
		GoIPDevice goIPDevice = this.deviceConnection != null ? this.deviceConnection.getGoIPDevice() : null;
		if (goIPDevice == null) {
			if (listener != null) {
				listener.onError();
			}
			return;
		}
		goIPDevice.doVoiceControlPairing(command, signature, listener);
	}

	/**
	 * Without a GoIP device, the listener, if any, receives onResult(false) at once.
	 */
	public void removeVoiceControlPairing(String command, VoiceControlRemovePairingListener listener) {
		GoIPDevice goIPDevice = this.deviceConnection != null ? this.deviceConnection.getGoIPDevice() : null;
		if (goIPDevice == null) {
			if (listener != null) {
				listener.onResult(false);
			}
			return;
		}
		goIPDevice.removeVoiceControlPairing(command, listener);
	}

	/**
	 * checkSecondaryEligibility returns the first value whose check fails, in a fixed order;
	 * Eligible is returned only when every check passes.
	 */
	public enum PairingEligibility {
		Eligible,
		NotSupported,
		NotConnected,
		InvalidTransport,
		FirmwareTooLow,
		MaxSecondariesReached,
		AlreadyHasInstantSwitch,
		InconsistentData,
		PerformingOTA
	}

	/**
	 * Taken from the model's variant. A value below 1 makes checkSecondaryEligibility return
	 * NotSupported.
	 */
	int getSecondaryLimit() {
		return getModel().getVariant();
	}

	/**
	 * Without the InstantSwitchMaster firmware feature, any status owned by this connection counts
	 * as paired. With it, the status's master id must equal the current on/off service iid, and a
	 * missing service iid means not paired.
	 */
	boolean isPairedSecondary(SecondaryStatusFeature.SecondaryStatus secondaryStatus) {
		if (secondaryStatus == null) {
			return false;
		}
		DeviceFeature statusOwner = secondaryStatus.getOwner();
		if (statusOwner == null || statusOwner.getDevice() != getConnection()) {
			return false;
		}
		if (!deviceConnection.hasFeature(ProductDevice.FirmwareFeature.InstantSwitchMaster)) {
			return true;
		}
		Long currentServiceIid = null;
		OnOffControl onOffControl = getOnOffControl();
		if (onOffControl != null) {
			currentServiceIid = onOffControl.getServiceIid();
		}
		if (currentServiceIid == null || !currentServiceIid.equals(secondaryStatus.getMasterId())) {
			return false;
		}
		return true;
	}

	/**
	 * Example: the limit is 1 and the device is reachable over WIFI with the firmware feature and
	 * a ready feature. One valid InstantSwitch status gives totalCount 1, which is under 2, and
	 * instantSwitchCount 1, which is not under 1, so the result is AlreadyHasInstantSwitch. Over
	 * IOT, the transport check passes only when allowIoTTransport is true.
	 */
	public PairingEligibility checkSecondaryEligibility(boolean allowIoTTransport) {
		if (getSecondaryLimit() < 1) {
			return PairingEligibility.NotSupported;
		}
		if (deviceConnection.getReachability() != ProductDevice.Reachability.Reachable) {
			return PairingEligibility.NotConnected;
		}
		if (deviceConnection.getTransportType() != GoIPTransportType.WIFI
			&& (!allowIoTTransport || deviceConnection.getTransportType() != GoIPTransportType.IOT)) {
			return PairingEligibility.InvalidTransport;
		}
		if (!deviceConnection.hasFeature(ProductDevice.FirmwareFeature.InstantSwitchMaster)) {
			return PairingEligibility.FirmwareTooLow;
		}
		if (deviceConnection.isOtaInProgress()) {
			return PairingEligibility.PerformingOTA;
		}
		SecondaryStatusFeature feature = getSecondaryPairing();
		if (feature == null) {
			return PairingEligibility.NotSupported;
		}
		if (!feature.isReady()) {
			return PairingEligibility.InconsistentData;
		}

		int totalCount = 0;
		int instantSwitchCount = 0;
		for (SecondaryStatusFeature.SecondaryStatus status : feature.getSecondaryStatuses()) {
			totalCount++;
			if (status.getSwitchType() == ProductType.InstantSwitch && isValidSecondary(status)) {
				instantSwitchCount++;
			}
		}
		// Every status counts toward this fixed cap of 2, valid or not and of any switch type.
		// Only valid InstantSwitch statuses count toward the model limit below.
		if (totalCount >= 2) {
			return PairingEligibility.MaxSecondariesReached;
		}
		if (instantSwitchCount >= getSecondaryLimit()) {
			return PairingEligibility.AlreadyHasInstantSwitch;
		}
		return PairingEligibility.Eligible;
	}

	/**
	 * Does nothing when the connection has no GoIP device.
	 */
	public void useWifiTransport(InetAddress address) {
		if (deviceConnection.getGoIPDevice() != null) {
			deviceConnection.getGoIPDevice().newWifiTransport(address);
		}
	}

	/**
	 * Returns "" when there is no custom name, or when the custom name equals the name the GoIP
	 * device reports. This lets callers tell a user-chosen name apart from the default.
	 */
	public String getDisplayName() {
		return (this.customName.getValue() == null || (deviceConnection.getGoIPDevice() != null && this.customName.getValue().equals(deviceConnection.getGoIPDevice().getName()))) ? "" : this.customName.getValue();
	}

	public String getName() {
		return this.name;
	}

	void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return this.address;
	}

	public String getDeviceAddress() {
		return this.address;
	}

	public String getRectangleImageId() {
		return this.rectangleImageId;
	}


	public MutableLiveData<Bitmap> getRectangleImageLiveData() {
		return this.rectangleImage;
	}

	/**
	 * Example: address "AA:BB" gives "AABB_rect". The same name serves the local file, the remote
	 * delete queue and hasCachedImage.
	 */
	public String getRectangleImageName() {
		return address.replaceAll(":", "") + "_rect";
	}

	public DeviceCategory getProductType() {
		return this.productType;
	}

	public boolean isState(GoIPDeviceState goIPDeviceState) {
		return deviceConnection.isState(goIPDeviceState);
	}

	public List<AbstractDevice> getRelatedDevices() {
		return findRelatedDevices(null);
	}

	public boolean isAnyState(GoIPDeviceState... goIPDeviceStates) {
		return deviceConnection.isAnyState(goIPDeviceStates);
	}

	public MutableLiveData<String> getCustomNameLiveData() {
		return this.customName;
	}

	public int getApexState() {
		return this.apexState;
	}

	public boolean isApex() {
		return this.apexState == -1 || this.apexState == 1;
	}

	public AbstractDevice findApex() {
		return findApex(false, null);
	}

	private DeviceCategory resolveProductType() {
		return getModel().getCategory();
	}

	/**
	 * An apex product returns itself. Otherwise the first apex among the products sharing this
	 * connection is returned. When none is found, foundSelf decides between returning this and
	 * going on, where allowMissing chooses null over a RuntimeException.
	 */
	public AbstractDevice findApex(boolean allowMissing, Home home) {
		AbstractDevice apex = this;
		if (isApex()) {
			return apex;
		}
		boolean foundSelf = false;
		for (AbstractDevice related : findRelatedDevices(home)) {
			if (related.isApex()) {
				return related;
			}
			if (related == this) {
				foundSelf = true;
			}
		}
		if (!foundSelf) {
			return this;
		}
		if (!allowMissing) {
			throw new RuntimeException("No apex product exists for " + getCustomNameLiveData().getValue());
		}
		return null;
	}

	@Override
	public String toString() {
		return getCustomNameLiveData().getValue() + " " + address;
	}

	/**
	 * Used for a live connection. The address comes from the connection's pairing id, and the
	 * custom name starts as the name, which attachConnection may have filled from the GoIP device.
	 */
	public AbstractDevice(ProductDevice productDevice) {
		address = productDevice.getPairingId();
		attachConnection(productDevice);
		productType = resolveProductType();
		setCustomName(getName());
	}

	/**
	 * Leaves the connection unattached; fromJson attaches it right after construction.
	 */
	public AbstractDevice(String deviceAddress) {
		address = deviceAddress;
		productType = resolveProductType();
	}

	/**
	 * The subclass is chosen by deviceType first and by the stored model id second; null is
	 * returned when neither matches. The connection must be attached before loadFromJson, because
	 * loading dereferences deviceConnection.
	 */
	public static AbstractDevice fromJson(String address, JSONObject json) throws JSONException {
		AbstractDevice device = createDevice(json.getString("deviceType"), address);
		String productId;
		if (device == null && (productId = json.optString("model")) != null) {
			for (ProductType productType : ProductType.values()) {
				if (productType.getProductId().equals(productId)) {
					switch (productType) {
						case Switch:
							device = new Switch(address);
							break;
						case OutdoorSwitch:
							device = new OutdoorSwitch(address);
							break;
						case Socket:
							device = new Socket(address);
							break;
						case Thermostat:
							device = new Thermostat(address);
							break;
						case WallSwitch:
							device = new WallSwitch(address);
							break;
						case Outlet:
							// A product that shares one outlet is told apart by its address
							// prefix. ":bottom:..." becomes OutletBottom and any other address
							// OutletTop; FanSwitch splits the same way on ":light:".
							if (address.startsWith(":bottom:")) {
								device = new OutletBottom(address);
								break;
							} else {
								device = new OutletTop(address);
								break;
							}
						case Dimmer:
							device = new Dimmer(address);
							break;
						case InstantSwitch:
							device = new InstantSwitch(address);
							break;
						case FanSwitch:
							if (address.startsWith(":light:")) {
								device = new SmartFanLight(address);
								break;
							} else {
								device = new SmartFan(address);
								break;
							}
					}
				}
			}
		}
		if (device == null) {
			return null;
		}
		ProductType model = device.getModel();
		device.attachConnection(DeviceManager.getInstance().getOrCreateDevice(device.getDeviceAddress(), model, device.pairingId));
		device.loadFromJson(json);
		return device;
	}

	/**
	 * The name falls back in turn from the JSON "name" to the GoIP device name to the app's
	 * unknown-device string. The keys productType, hasRegistered and localPairingId are read with
	 * getters that throw JSONException when the key is missing.
	 */
	public void loadFromJson(JSONObject json) throws JSONException {
		this.name = json.optString("name", null);
		if (this.name == null) {
			this.name = deviceConnection.getGoIPDevice() != null ? deviceConnection.getGoIPDevice().getName() : null;
		}
		setCustomName(json.optString("customName", null));
		String productTypeName = json.getString("productType");
		// DeviceCategory.valueOf throws IllegalArgumentException for a name that matches no
		// constant.
		setProductType(productTypeName == null ? DeviceCategory.Light : DeviceCategory.valueOf(productTypeName));
		this.squareImageId = json.optString("squareImageResourceStringId", null);
		// An empty stored square id is normalised to null.
		if (this.squareImageId != null && this.squareImageId.equals("")) {
			this.squareImageId = null;
		}
		this.rectangleImageId = json.optString("rectangleImageResourceStringId", null);
		// Resolves and publishes the image again: a null or empty id loads the internal file or
		// the default drawable. It also persists.
		setRectangleImageId(this.rectangleImageId);
		deviceConnection.setRegistrationNeeded(json.getBoolean("hasRegistered"));
		this.lastEnergyUsageReset = json.optLong("lastEnergyUsageReset", 0);
		this.lastFilterReset = json.optLong("lastFilterReset", 0);
		if (getConnection().getModel() == null) {
			json.optString("model", "Unknown");
		}
		// The stored pairing id replaces the productKey copied in by attachConnection.
		this.pairingId = json.getString("localPairingId");
		this.wifiNetworkSsid = json.optString("wifiNetworkSsid", "");
		if (this.name == null) {
			this.name = AppUtils.getAppString(R.string.device_name_unknown);
		}
		this.deviceConnection.lastFirmwareCheck = json.optLong("lastOTATime", 0);
		setFlag(true);
		Logger.log("--== Product " + customName.getValue() + " has lpid " + pairingId);
	}

	/**
	 * Keys mirror loadFromJson. With org.json, putting a null value removes the key, so a null
	 * name or customName is left out and optString(..., null) reads it back as null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("deviceType", getDeviceType());
		json.put("name", this.name);
		json.put("customName", this.customName.getValue());
		json.put("productType", this.productType.name());
		json.put("squareImageResourceStringId", this.squareImageId);
		json.put("rectangleImageResourceStringId", this.rectangleImageId);
		json.put("hasRegistered", deviceConnection.isRegistered());
		json.put("lastEnergyUsageReset", this.lastEnergyUsageReset);
		json.put("lastFilterReset", this.lastFilterReset);
		json.put("model", deviceConnection.getModel());
		json.put("localPairingId", this.pairingId);
		json.put("wifiNetworkSsid", this.wifiNetworkSsid);
		json.put("lastOTATime", deviceConnection.lastFirmwareCheck);
		return json;
	}

	/**
	 * On a cache miss the drawable id is looked up by name in the app package and then decoded.
	 * Only non-null bitmaps are cached. A current context and a current activity must both be
	 * available.
	 */
	protected static Bitmap loadBitmap(String resourceName) {
		WeakReference<Bitmap> weakReference = bitmapCache.get(resourceName);
		Bitmap bitmap = weakReference != null ? weakReference.get() : null;
		if (bitmap == null) {
			int identifier = ActivityMain.getCurrentContext().getResources().getIdentifier(resourceName, "drawable", "com.miraro.connected");
			bitmap = BitmapFactory.decodeResource(ActivityMain.getCurrentActivity().getResources(), identifier);
			if (bitmap != null) {
				bitmapCache.put(resourceName, new WeakReference<>(bitmap));
			}
		}
		return bitmap;
	}

	/**
	 * Empties the shared weak cache, so the next loadBitmap decodes the resource again.
	 */
	public static void clearBitmapCache() {
		bitmapCache.clear();
		Home currentHome = DeviceRegistry.getInstance().getCurrentHome();
		if (currentHome == null) {
			return;
		}
		for (AbstractDevice device : currentHome.devicesList()) {
		}
	}

	public int getCachedId() {
		Home currentHome = DeviceRegistry.getInstance().getCurrentHome();
		if (currentHome != null) {
			currentHome.assignRoomOrder();
			return this.cachedId;
		}
		return hashCode();
	}

	/**
	 * Returns false and does nothing when the id is unchanged, with null equal to null. Otherwise
	 * it stores the id, persists and returns true.
	 */
	public boolean setPairingId(String pairingId) {
		String pid = this.pairingId;
		if ((pid == null && pairingId == null) || (pid != null && pid.equals(pairingId))) {
			return false;
		}
		this.pairingId = pairingId;
		persist();
		return true;
	}

	/**
	 * A change persists and then posts PRODUCT_TYPE_CHANGED; the same category, or null to null,
	 * does nothing.
	 */
	public void setProductType(DeviceCategory category) {
		if ((this.productType == null && category == null) || (this.productType != null && this.productType.equals(category))) {
			return;
		}
		this.productType = category;
		persist();
		EventBus.getInstance().postWithArgs(ProductEvent.PRODUCT_TYPE_CHANGED, this);
	}

	public void setName(String name) {
		this.name = name;
	}

	public BulbType getIndicatorMode() {
		return this.indicatorMode;
	}

	/**
	 * The check compares the untrimmed input. Example: stored "Lamp" and new "Lamp " differ, so
	 * "Lamp" is stored again, persisted and true is returned. Null or "" stores `name` instead.
	 * LiveData.setValue must run on the main thread.
	 */
	public boolean setCustomName(String newName) {
		if ((this.customName.getValue() == null && newName == null) || (this.customName.getValue() != null && this.customName.getValue().equals(newName))) {
			return false;
		}
		if (newName == null || newName.equals("")) {
			this.customName.setValue(name);
		} else {
			this.customName.setValue(newName.trim());
		}
		persist();
		return true;
	}

	/**
	 * The home is taken from the registry lookup, then from the given home, then from the current
	 * home. Entries that are this product or use another connection are removed from the list
	 * devicesList() returned, leaving only the other products on this connection. With no home the
	 * result is an empty list.
	 */
	public List<AbstractDevice> findRelatedDevices(Home home) {
		Home deviceHome = DeviceRegistry.getInstance().findHomeForDevice(this, home);
		DeviceManager.getInstance();
		if (deviceHome == null) {
			if (home != null) {
				deviceHome = home;
			} else {
				deviceHome = DeviceRegistry.getInstance().getCurrentHome();
			}
		}
		List<AbstractDevice> allDevices = null;
		if (deviceHome != null) {
			allDevices = deviceHome.devicesList();
		}
		if (allDevices == null) {
			return new ArrayList<>();
		}
		for (Iterator<AbstractDevice> iterator = allDevices.iterator(); iterator.hasNext(); ) {
			AbstractDevice next = iterator.next();
			if (next == this || next.getConnection() != deviceConnection) {
				iterator.remove();
			}
		}
		return allDevices;
	}

	/**
	 * Runs when a bundled image replaces a custom one. A local file, if present, is queued for
	 * remote deletion and then deleted.
	 */
	public void refreshRectangleImage() {
		if (hasCachedImage()) {
			PhotoSyncManager.getInstance().queueRemoteDelete(getRectangleImageName());
			AppUtils.deleteInternalFile(getRectangleImageName());
		}
	}

	/**
	 * Null when DeviceManager has no GoIP manager.
	 */
	public String getPublicKeyHex() {
		GoIPManager goIpManager = DeviceManager.getInstance().getGoIpManager();
		return goIpManager != null ? goIpManager.getPublicKeyHex(getDeviceAddress()) : null;
	}

	public void resetRectangleImage() {
		setRectangleImageId(getDefaultImageName());
	}

	public void resetProductType() {
		setProductType(resolveProductType());
	}

	/**
	 * A null or empty id goes through setRectangleImage, which posts the bitmap and leaves the id
	 * null. A named id publishes the bundled drawable at once and discards any custom file. Both
	 * paths persist, and the first does so twice.
	 */
	public void setRectangleImageId(String imageId) {
		rectangleImageId = imageId;
		if (imageId == null || imageId.equals("")) {
			Bitmap fileBitmap = AppUtils.loadBitmapFromFile(getRectangleImageName());
			if (fileBitmap != null) {
				setRectangleImage(fileBitmap);
			} else {
				setRectangleImage(loadBitmap(getDefaultImageName()));
			}
		} else {
			// setValue publishes immediately and needs the main thread. setRectangleImage uses
			// postValue instead, which any thread may call and which is delivered later.
			rectangleImage.setValue(loadBitmap(imageId));
			refreshRectangleImage();
		}
		persist();
	}

	public void setFlag(boolean flag) {
		this.flagLiveData.setValue(flag);
	}

	public void setLastEnergyUsageReset(long lastEnergyUsageReset) {
		if (this.lastEnergyUsageReset == lastEnergyUsageReset) {
			return;
		}
		this.lastEnergyUsageReset = lastEnergyUsageReset;
		persist();
	}

	public long getLastEnergyUsageReset() {
		return this.lastEnergyUsageReset;
	}

	/**
	 * Stored in preferences under a key per address rather than through persist(), so toJson does
	 * not carry it.
	 */
	public void setRectangleTimestamp(long timestamp) {
		this.rectangleTimestamp = timestamp;
		Logger.logWarning("\t\tSetting rectangle timestamp to: " + AppUtils.formatUtcTimestamp(rectangleTimestamp));
		PreferenceStore.putLong("CUSTOM_IMAGE_TIMESTAMPS", "CUSTOM_RECTANGLE_IMAGE_TIMESTAMP" + getAddress(), this.rectangleTimestamp);
	}

	public void setWifiNetworkSsid(String wifiNetworkSsid) {
		this.wifiNetworkSsid = wifiNetworkSsid;
		persist();
	}

	public void setIndicatorMode(BulbType bulbType) {
		if ((this.indicatorMode == null && bulbType == null) || (this.indicatorMode != null && this.indicatorMode.equals(bulbType))) {
			return;
		}
		this.indicatorMode = bulbType;
		persist();
	}

	/**
	 * postValue may be called from any thread. Clearing the id marks the image as coming from a
	 * file rather than from a bundled drawable.
	 */
	public void setRectangleImage(Bitmap bitmap) {
		this.rectangleImage.postValue(bitmap);
		this.rectangleImageId = null;
		persist();
	}

	/**
	 * Only a changed time posts THERMO_FILTER_LIFETIME_RESET and persists.
	 */
	void resetFilterLifetime(long resetTime) {
		if (lastFilterReset == resetTime) {
			return;
		}
		lastFilterReset = resetTime;
		EventBus.getInstance().postWithArgs(ProductEvent.THERMO_FILTER_LIFETIME_RESET, this);
		persist();
	}

	public long getLastFilterReset() {
		return lastFilterReset;
	}

	public ProductDevice getConnection() {
		return deviceConnection;
	}

	/**
	 * Null both when the connection has no such feature and when the feature reports an
	 * unsupported device; checkSecondaryEligibility maps both to NotSupported.
	 */
	public SecondaryStatusFeature getSecondaryPairing() {
		SecondaryStatusFeature statusFeature = (SecondaryStatusFeature) getComponent(SecondaryStatusFeature.class);
		if (statusFeature != null && !statusFeature.isSupportedDevice()) {
			statusFeature = null;
		}
		return statusFeature;
	}

	public interface ResultCallback {
		void onSuccess();
		void onFailure();
	}

	public static abstract interface ActionCallback {
		public abstract void onSuccess();
		public abstract void perform();
	}

	/**
	 * Each field has its own try block, so a getter that throws, for example when there is no GoIP
	 * device, only drops its own key.
	 */
	public JSONObject toDebugJson() {
		JSONObject debugJson = new JSONObject();
		try {
			debugJson.put("AccessoryName", getName());
		} catch (Exception ex) {
		}
		try {
			debugJson.put("Serial Number", getConnection().getSerialNumber());
		} catch (Exception ex) {
		}
		try {
			debugJson.put("Firmware Version", getConnection().getFirmwareVersion());
		} catch (Exception ex) {
		}
		try {
			debugJson.put("isPaired", deviceConnection.hasIoTPaired());
		} catch (Exception ex) {
		}
		try {
			// True only when the GoIP device is initialised and its transport is IOT.
			debugJson.put("isConnected", deviceConnection.getGoIPDevice().isAny(GoIPDeviceState.INITIALIZED) && deviceConnection.getGoIPDevice().getTransportType() == GoIPTransportType.IOT);
		} catch (Exception ex) {
		}
		try {
			debugJson.put("isDiscovered", getConnection().hasDevice());
		} catch (Exception ex) {
		}
		try {
			debugJson.put("isReachable", getConnection().isReachable());
		} catch (Exception ex) {
		}
		try {
			debugJson.put("DisplayName", getCustomNameLiveData().getValue());
		} catch (Exception ex) {
		}
		try {
			debugJson.put("Tranport Stats", "<Not supported on Android>");
		} catch (Exception ex) {
		}
		// The DeviceInfoFeature serial number string is parsed as JSON. An empty or null string
		// gives "<Unable to connect>", and a parse error drops the key.
		try {
			String json = getDeviceInfoFeature().getSerialNumber();
			Object stats = null;
			if (json != null && json.length() > 0) {
				stats = new JSONObject(json);
			}
			if (stats == null) {
				stats = "<Unable to connect>";
			}
			debugJson.put("Accessory Stats", stats);
		} catch (Exception ex) {
		}
		return debugJson;
	}
}
