/*
 * Links the app's devices with a cloud voice-assistant service and keeps their cloud records in
 * step. A single shared instance caches the voice user, which withUser returns after a
 * connectivity check, and the pairing, refresh, register and unlink flows all start from it.
 * Records are built by toVoiceAccessory from a device's stored credential pair, then saved,
 * deleted or listed with requests signed by ApiGatewaySigner. Network work runs on background
 * tasks, results come back through the three callback interfaces, and saves and deletes may then
 * request a home graph sync. The login state is kept in secure preferences.
 */
package com.miraro.connected.voice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.analytics.AnalyticsLogger;
import c.i.a.async.TaskManager;
import app.auth.AmazonAuthManager;
import app.auth.ApiGatewaySigner;
import app.auth.CloudAuthManager;
import app.colors.ErrorCode;
import app.conduit.CcidListener;
import app.conduit.IotService;
import app.events.AppEvent;
import app.eventbus.EventBus;
import app.http2.ContentType;
import app.http2.HttpMethod;
import app.http2.HttpRequest;
import app.http2.ResponseListener2;
import app.screen.BaseScreen;

import com.amazonaws.auth.AWSSessionCredentials;
import com.cyritro.enc.SecurePreferences;
import com.cyritro.gattoip.P_GoIPUtils;
import com.cyritro.gattoip.VoiceControlPairingListener;
import com.cyritro.gattoip.util.Utils_String;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.OutletBottom;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.OutletTop;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.FragmentSettings;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.NetworkMonitor;
import com.miraro.connected.utilities.Suppliers;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceAccessoryManager {

	/**
	 * Receives the list from loadAccessories; onError gets either the response error or a
	 * credentials message.
	 */
	public interface AccessoryListCallback {
		void onAccessoriesLoaded(List<DeviceRecord> list);
		void onError(String error);
	}

	/**
	 * Result of a save or a delete. For saves, success also covers status 204, while a delete
	 * succeeds only on 204.
	 */
	public interface ResultCallback {
		void onSuccess();
		void onError(String error);
	}

	/**
	 * Receives the voice user from withUser. onError may receive null when a successful response
	 * could not be parsed into a user.
	 */
	public interface UserCallback {
		void onUserLoaded(VoiceUser user);
		void onError(String msg);
	}

	/**
	 * Each template is formatted twice. The doubled percent survives the first format as a literal
	 * %s, so usersUrl becomes "%s/prod/users/%s", which is later filled with the base URL and the
	 * hashed user id.
	 */
	@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
	private static final String usersUrl = String.format("%%s/prod/%s", "users/%s");
	@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
	private static final String accessoriesByUserUrl = String.format("%%s/prod/%s", "accessories/byuser/%s");
	@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
	private static final String accessoriesUrl = String.format("%%s/prod/%s", "accessories");
	@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
	private static final String accessoryUrl = String.format("%%s/prod/%s", "accessories/%s");
	@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection", "unused"})
	private static final String identifyAccessoryUrl = String.format("%%s/prod/%s", "accessory/identify");
	@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection", "unused"})
	private static final String isReachableUrl = String.format("%%s/prod/%s", "accessory/isreachable");

	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static VoiceAccessoryManager instance;

	/**
	 * The last fetched voice user. It is set before onUserLoaded runs and is read by
	 * toVoiceAccessory for the user id and key. A failed parse stores null here, so the next
	 * withUser fetches the user again.
	 */
	private VoiceUser cachedUser;

	/**
	 * Created on first use by initPrefs, which must run before any read or write.
	 */
	private SecurePreferences prefs;

	private VoiceAccessoryManager() {}

	/**
	 * Gets credentials asynchronously, then requests the accessories of the hashed current user
	 * and parses them. A null callback is allowed, and the result is then dropped.
	 */
	private void fetchAccessoriesWithCredentials(final AccessoryListCallback callback) {
		CloudAuthManager.getInstance().getAmazonCredentials(new CloudAuthManager.CredentialsCallback() {
			@Override
			public void onCredentialsReceived(AWSSessionCredentials credentials) {
				ApiGatewaySigner signer = new ApiGatewaySigner(credentials);
				String userId = sha1Hex(getCurrentUserId());
				String url = String.format(accessoriesByUserUrl, System.getProperty("cloud.base.url", "https://api.home.example"), userId);
				// The GET is signed over the full URL, and every returned header is copied onto
				// the request.
				Map<String, String> headers = signer.signGet(url);
				HttpRequest req = new HttpRequest(ActivityMain.getCurrentContext(), HttpMethod.GET);
				for (String key : headers.keySet()) {
					req.addHeader(key, headers.get(key));
				}
				req.setUrl(url);
				req.send((response) -> {
					if (response.isSuccess()) {
						String body = response.getBody();
						List<DeviceRecord> devices = parseAccessories(body);
						if (callback != null) {
							callback.onAccessoriesLoaded(devices);
						}
					} else {
						if (callback != null) {
							callback.onError(response.getError());
						}
					}
				});
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError("Error retrieving Amazon credentials!");
				}
			}
		});
	}

	private void fetchUserInBackground(final UserCallback userCallback) {
		fetchUser(userCallback);
	}

	/**
	 * Caches whatever was parsed before calling back, so the callback already sees cachedUser set.
	 */
	private void onUserResponse(final UserCallback userCallback, ResponseListener2.Response response) {
		if (response.isSuccess()) {
			VoiceUser user = VoiceUser.fromJson(response.getBody());
			cachedUser = user;
			if (userCallback != null) {
				if (user == null) {
					userCallback.onError(null);
				} else {
					userCallback.onUserLoaded(user);
				}
			}
		} else {
			if (userCallback != null) {
				userCallback.onError(response.getError());
			}
		}
	}

	/**
	 * When connected, a cached user is returned at once on the calling thread; otherwise the user
	 * is fetched on a background task. When offline, the callback gets the localized no-connection
	 * message.
	 */
	private void onNetworkChecked(final UserCallback userCallback, boolean connected) {
		if (connected) {
			if (cachedUser == null) {
				TaskManager.runOnBackground(() -> fetchUserInBackground(userCallback));
			} else {
				if (userCallback != null) {
					userCallback.onUserLoaded(cachedUser);
				}
			}
		} else {
			if (userCallback != null) {
				userCallback.onError(ActivityMain.getCurrentActivity().getString(R.string.no_internet_connection));
			}
		}
	}

	/**
	 * Signs a PUT with the record's JSON as payload and sends the same JSON as the body. Success
	 * means a successful response or status 204. The callback runs first, and then a home graph
	 * sync is requested if publish is set.
	 */
	private void putAccessory(final DeviceRecord accessory, final ResultCallback callback, final boolean publish) {
		CloudAuthManager.getInstance().getAmazonCredentials(new CloudAuthManager.CredentialsCallback() {
			private void handleResponse(ResultCallback callback, boolean publish, ResponseListener2.Response res) {
				if (res.isSuccess() || res.getStatusCode() == 204) {
					if (callback != null) {
						callback.onSuccess();
					}
					if (publish) {
						requestHomeGraphSync();
					}
				} else {
					if (callback != null) {
						callback.onError(res.getError());
					}
				}
			}

			@Override
			public void onCredentialsReceived(AWSSessionCredentials credentials) {
				HttpMethod method = HttpMethod.PUT;
				ApiGatewaySigner signer = new ApiGatewaySigner(method.toString(), credentials);
				String url = String.format(accessoriesUrl, System.getProperty("cloud.base.url", "https://api.home.example"));
				String json = accessory.toJson().toString();
				Map<String, String> headers = signer.signWithPayload(url, json);
				HttpRequest req = new HttpRequest(ActivityMain.getCurrentContext(), method);
				for (String key : headers.keySet()) {
					String value = headers.get(key);
					req.addHeader(key, value);
				}
				req.setJsonBody(accessory.toJson());
				req.setUrl(url);
				req.send((res) -> handleResponse(callback, publish, res));
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError("Unable to retrieve user's AWS credentials!");
				}
			}
		});
	}

	/**
	 * Saves the record of a device that is already paired. After a successful save it requests a
	 * home graph sync and then calls listener.onPaired, which is how the two-device chain moves
	 * on. A missing or empty credential pair and a failed save are only logged, the listener hears
	 * of neither, and a null listener ends the chain.
	 */
	final void linkIotAccessory(final AbstractDevice device, final DeviceManager deviceManager, final VoiceControlPairingListener listener) {
		IotService iot = deviceManager.getGoIpManager().getIotManager();
		CcidListener.PairSlot pair = iot.loadCredentials(device.getDeviceAddress());
		if (pair != null && !pair.isEmpty()) {
			saveAccessoryAsync(toVoiceAccessory(device, pair), true, new ResultCallback() {
				@Override
				public void onError(String error) {
					AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_LinkFailed, device.getConnection());
					Logger.logWarning("Something went wrong when trying to push AmazonAlexa accessory to AWS! Error: " + error);
				}

				@Override
				public void onSuccess() {
					requestHomeGraphSync();
					if (listener != null) {
						listener.onPaired();
					}
				}
			});
		} else {
			AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_IotPairingFailed, device.getConnection());
			Logger.logWarning("Failed to get AmazonAlexa CCID pair!");
		}
	}

	/**
	 * Reads the "Items" array and builds one record per element from that element's JSON text. Any
	 * parse error is printed and the records built before it are returned, so a malformed body
	 * yields a partial or empty list instead of an error.
	 */
	private List<DeviceRecord> parseAccessories(String json) {
		List<DeviceRecord> accessories = new ArrayList<>();
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray arr = obj.getJSONArray("Items");
			int count = arr.length();
			for (int i = 0; i < count; i++) {
				JSONObject o = arr.getJSONObject(i);
				DeviceRecord accessory = new DeviceRecord(o.toString());
				accessories.add(accessory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessories;
	}

	/**
	 * Blocks on the credentials provider, which is why it runs on the background task started by
	 * onNetworkChecked. If getting the credentials throws, the callback gets the message and no
	 * request is sent.
	 */
	private void fetchUser(final UserCallback callback) {
		AWSSessionCredentials aws;
		try {
			aws = CloudAuthManager.getInstance().getAmazonCredentialsProvider().getCredentials();
		} catch (Exception e) {
			if (callback != null) {
				callback.onError("Error getting credentials! Error msg: " + e.getMessage());
			}
			return;
		}
		ApiGatewaySigner signer = new ApiGatewaySigner(aws);
		String userId = sha1Hex(getCurrentUserId());
		String url = String.format(usersUrl, System.getProperty("cloud.base.url", "https://api.home.example"), userId);
		Map<String, String> headers = signer.signGet(url);
		HttpRequest req = new HttpRequest(ActivityMain.getCurrentContext(), HttpMethod.GET);
		for (String key : headers.keySet()) {
			req.addHeader(key, headers.get(key));
		}
		req.setUrl(url);
		req.send((res) -> onUserResponse(callback, res));
	}

	/**
	 * Hex SHA-1 of the text, used to turn the user's email into the id sent to the cloud. If
	 * hashing throws, the exception is printed and the initial value is returned.
	 */
	private static String sha1Hex(String text) {
		String id = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(text.getBytes(), 0, text.length());
			id = P_GoIPUtils.toHexString(digest.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Builds the secure preferences only once per instance and reuses them afterwards.
	 */
	private void initPrefs(Context c) {
		if (prefs == null) {
			prefs = Suppliers.create(() -> new SecurePreferences(c, "vcsfoa941"));
		}
	}

	/**
	 * Only schedules the work; the DELETE and its callback happen on a background task.
	 */
	private void deleteAccessoryAsync(DeviceRecord accessory, boolean requestHomeSync, ResultCallback listener) {
		TaskManager.runOnBackground(() -> deleteAccessoryRequest(accessory, listener, requestHomeSync));
	}

	public static VoiceAccessoryManager getInstance() {
		if (instance == null) {
			instance = new VoiceAccessoryManager();
		}
		return instance;
	}

	private String getCurrentUserId() {
		return AmazonAuthManager.getInstance().getEmail();
	}

	/**
	 * The entry point for every flow that needs the voice user. onNetworkChecked uses the
	 * connectivity result to choose between the cache, a fetch and an error.
	 */
	public void withUser(final UserCallback userCallback) {
		NetworkMonitor monitor = NetworkMonitor.getInstance(ActivityMain.getCurrentContext());
		monitor.checkConnectivity((connected) -> onNetworkChecked(userCallback, connected));
	}

	/**
	 * With fewer than two devices nothing happens and no callback runs. Only devices.get(0) and
	 * devices.get(1) are paired, in that order.
	 */
	public void pairAccessories(final List<AbstractDevice> devices, final DeviceManager deviceManager) {
		if (devices.size() < 2) {
			return;
		}
		final AbstractDevice device = devices.get(0);
		final AbstractDevice secondDevice = devices.get(1);
		withUser(new DualAccessoryPairCallback(this, device, deviceManager, secondDevice));
	}

	public void pairAccessory(final AbstractDevice device, final DeviceManager deviceManager) {
		withUser(new SingleAccessoryPairCallback(this, device, deviceManager));
	}

	/**
	 * Acts only when hub setup is done, the home screen is in the back stack, and neither the
	 * sign-in screen nor the enabled screen is. For the three recognised URIs, settings is shown
	 * first if it is absent, so the assistant screen opens above it. Each URI then opens the
	 * screen chosen by getHomeFragment, and any other URI does nothing.
	 */
	public void handleDeepLink(Intent intent) {
		NavigationController controller = NavigationController.getInstance();
		if (!SetupFlow.needsHubSetup() && controller.findFragmentByTag(FragmentHome.class.getName()) != null &&
				controller.findFragmentByTag(FragmentSingleSignIn.class.getName()) == null &&
				controller.findFragmentByTag(FragmentEnabled.class.getName()) == null) {
			Uri uri = intent.getData();
			if (uri != null) {
				if ((uri.toString().equals("app://home.example/amazonAlexa") || uri.toString().equals("app://home.example/googleHome")
						|| uri.toString().equals("app://home.example/ifttt")) && controller.findFragmentByTag(FragmentSettings.class.getName()) == null) {
					controller.showFragmentIf(FragmentSettings.newInstance(), true);
				}
				switch (uri.toString()) {
					case "app://home.example/amazonAlexa":
						controller.showFragmentIf(VoiceAccessoryManager.getInstance().getHomeFragment(), true);
						break;
					case "app://home.example/googleHome":
						controller.showFragmentIf(VoiceAccessoryManager.getInstance().getHomeFragment(), true);
						break;
					case "app://home.example/ifttt":
						controller.showFragmentIf(VoiceAccessoryManager.getInstance().getHomeFragment(), true);
						break;
				}
			}
		}
	}

	/**
	 * Returns at once; the PUT and its callback happen on a background task.
	 */
	public void saveAccessoryAsync(final DeviceRecord voiceAccessory, final boolean requestHomeSync, final ResultCallback listener) {
		TaskManager.runOnBackground(() -> putAccessory(voiceAccessory, listener, requestHomeSync));
	}

	/**
	 * Removes the pairing on the device itself, using the voice user's id. The cloud record is not
	 * touched here, and the results are only logged.
	 */
	public void unlinkAccessory(final AbstractDevice device, final DeviceManager deviceManager) {
        withUser(new UserCallback() {
            @Override
            public void onUserLoaded(VoiceUser user) {
                device.removeVoiceControlPairing(user.getCId(), (result) -> {
					if (result) {
						Logger.log("Successfully removed voice control pairing for " + device.getAddress());
					} else {
						Logger.logWarning("Failed to remove voice control pairing for " + device.getAddress() + "!");
					}
                });
            }

            @Override
            public void onError(String msg) {
                Logger.logWarning("Unable to get Voice control user! Can't remove voice control pairing for " + device.getAddress() + "!");

            }
        });
    }

	/**
	 * POSTs to the requestSync path with the API key as a query parameter and the hashed user id
	 * as agent_user_id. If the id cannot be put into the JSON, nothing is sent, and the response
	 * is not acted on.
	 */
	public void requestHomeGraphSync() {
		Context ctx = ActivityMain.getCurrentContext();
		HttpRequest req = new HttpRequest(ctx, HttpMethod.POST);
		req.setUrl(System.getProperty("cloud.base.url", "https://homegraph.googleapis.com") + "/v1/devices:requestSync");
		req.setContentType(ContentType.JSON);
		req.addQueryParam("key", ctx.getString(R.string.google_home_api_key));
		JSONObject json = new JSONObject();
		try {
			String userId = sha1Hex(getCurrentUserId());
			json.put("agent_user_id", userId);
		} catch (Exception ignored) {
			return;
		}
		req.setJsonBody(json);
		req.send((res) -> res.isSuccess());
	}

	/**
	 * Initialises the preferences first, then stores the single login flag, records it for
	 * analytics and posts a status-change event.
	 */
	public void setLoggedIn(Context ctx, boolean logIn) {
		initPrefs(ctx);
		prefs.putBoolean("home_assist_logged_in", logIn);
		AnalyticsLogger.saveHomeAssistantsEnabled(logIn);
		EventBus.getInstance().postKey(AppEvent.VOICE_STATUS_CHANGED);
	}

	/**
	 * Refreshes only devices that have stored credentials and a non-empty pair. The user is loaded
	 * first so that toVoiceAccessory can read the cached user, and then the updated record is
	 * saved with a sync requested.
	 */
	public void refreshAccessory(final AbstractDevice device) {
		IotService iot = DeviceManager.getInstance().getGoIpManager().getIotManager();
		if (iot.hasCredentials(device.getDeviceAddress())) {
			final CcidListener.PairSlot pair = iot.loadCredentials(device.getDeviceAddress());
			if (pair == null || pair.isEmpty()) {
				return;
			}
			withUser(new UserCallback() {
				@Override
				public void onUserLoaded(VoiceUser user) {
					DeviceRecord accessory = toVoiceAccessory(device, pair);
					saveAccessoryAsync(accessory, true, new ResultCallback() {
						@Override
						public void onError(String error) {
							Logger.logWarning("Error trying to update product " + device.getCustomNameLiveData().getValue() + " with error: " + error);
						}

						@Override
						public void onSuccess() {
							Logger.log("Successfully updated Product " + device.getCustomNameLiveData().getValue());
						}
					});
				}

				@Override
				public void onError(String msg) {
					AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_UpdateDeviceFailed, device.getConnection());
					Logger.logWarning("Something went wrong when trying to update voice control product!");
				}
			});
		}
	}

	/**
	 * Needs cachedUser to be set, which withUser ensures before it calls onUserLoaded. The ccid
	 * and proof of work come from the pair as hex, and the user id and key come from the cached
	 * user. The id comes from computeAccessoryId, and the model, name, firmware version and public
	 * key come from the device.
	 */
	public DeviceRecord toVoiceAccessory(final AbstractDevice device, final CcidListener.PairSlot pair) {
		DeviceRecord request = new DeviceRecord();
		request.setCcId(P_GoIPUtils.toHexString(pair.ccid.getValue()));
		request.setCId(cachedUser.getCId());
		request.setLtpk(cachedUser.getLtpk());
		request.setDeviceId(computeAccessoryId(device));
		request.setModel(device.getConnection().getModel());
		//noinspection ConstantConditions
		request.setName(device.getCustomNameLiveData().getValue());
		request.setPow(P_GoIPUtils.toHexString(pair.pow.getWork()));
		request.setUserId(sha1Hex(getCurrentUserId()));
		request.setVersion(device.getConnection().getFirmwareVersion());
		request.setCLtpk(device.getPublicKeyHex());
		return request;
	}

	/**
	 * Loads the user's cloud accessories and deletes them one by one. With no accessories it only
	 * requests a sync and reports success. A failed load is reported with the error wrapped in an
	 * explanatory message.
	 */
	public void logout(final ResultCallback callback) {
		loadAccessories(new AccessoryListCallback() {
			@Override
			public void onAccessoriesLoaded(List<DeviceRecord> list) {
				if (list.size() > 0) {
					deleteAccessories(list, callback);
				} else {
					getInstance().requestHomeGraphSync();
					if (callback != null) {
						callback.onSuccess();
					}
				}
			}

			@Override
			public void onError(String error) {
				error = "Deleting accessories for logout failed. Unable to load list of current accessories! Error: " + error;
				Logger.logWarning(error);
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
	}

	/**
	 * Reports success at once when the device has no stored credentials or its connection has
	 * already paired. Otherwise it deletes the device's cloud record with a sync requested, and
	 * the callback receives the delete result.
	 */
	public void registerAccessory(final AbstractDevice device, final ResultCallback callback) {
		withUser(new UserCallback() {
			@Override
			public void onUserLoaded(VoiceUser user) {
				if (cachedUser == null) {
					cachedUser = user;
				}
				IotService iot = DeviceManager.getInstance().getGoIpManager().getIotManager();
				if (!iot.hasCredentials(device.getDeviceAddress()) || device.getConnection().hasPaired()) {
					callback.onSuccess();
				} else {
					CcidListener.PairSlot pair = iot.loadCredentials(device.getDeviceAddress());
					if (pair != null && !pair.isEmpty()) {
						DeviceRecord record = toVoiceAccessory(device, pair);
						deleteAccessoryAsync(record, true, callback);
					}
				}
			}

			@Override
			public void onError(String msg) {
				AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_FailedToGetUser, device.getConnection());
				Logger.logWarning("Something went wrong went getting the AmazonAlexa user! Error: " + msg);
				// The error screen is added through the scheduler's post instead of directly from
				// this callback.
				TaskManager.getScheduler().post(() -> NavigationController.getInstance().addFragmentSlideForward(FragmentHomeAssistantError.newInstance(device, msg)));
			}
		});
	}

	/**
	 * Hashes the device address joined with the user's email, so the id depends on both the device
	 * and the user. OutletTop and OutletBottom hashes are passed through P_GoIPUtils.string with
	 * "0" or "1" respectively, and other devices keep the bare hash.
	 */
	public String computeAccessoryId(AbstractDevice device) {
		String accId = sha1Hex(Utils_String.concatString(device.getDeviceAddress(), getCurrentUserId()));
		if (device instanceof OutletTop) {
			accId = P_GoIPUtils.string(accId, "0");
		} else if (device instanceof OutletBottom) {
			accId = P_GoIPUtils.string(accId, "1");
		}
		return accId;
	}

	/**
	 * Any true old per-assistant flag is migrated: all three are removed and the single flag is
	 * set to true. For example, if only google_home_logged_in is true, all three are removed,
	 * home_assist_logged_in becomes true, and the method returns true. Otherwise it returns the
	 * single flag, which defaults to false.
	 */
	public boolean isLoggedIn(Context context) {
		initPrefs(context);
		boolean alexa = prefs.getBoolean("alexa_logged_in", false);
		boolean googleHome = prefs.getBoolean("google_home_logged_in", false);
		boolean iftt = prefs.getBoolean("ifttt_logged_in", false);

		// Migrate the old per-assistant flags to the single home assistant flag
		if (alexa || googleHome || iftt) {
			prefs.remove("alexa_logged_in");
			prefs.remove("google_home_logged_in");
			prefs.remove("ifttt_logged_in");
			prefs.putBoolean("home_assist_logged_in", true);
			AnalyticsLogger.saveHomeAssistantsEnabled(true);
			return true;
		}

		return prefs.getBoolean("home_assist_logged_in", false);
	}

	/**
	 * Returns the enabled screen when logged in and the assistant sign-up screen otherwise. The
	 * isLoggedIn call may migrate old flags as a side effect.
	 */
	public BaseScreen getHomeFragment() {
		if (getInstance().isLoggedIn(ActivityMain.getCurrentContext())) {
			return FragmentEnabled.newInstance();
		} else {
			return FragmentHomeAssistant.newInstance();
		}
	}

	/**
	 * Returns at once; the credentials, the request and the parsing all follow from a background
	 * task.
	 */
	public void loadAccessories(final AccessoryListCallback callback) {
		TaskManager.runOnBackground(() -> fetchAccessoriesWithCredentials(callback));
	}

	/**
	 * Sends a signed DELETE to the URL built from the record's device id. Only status 204 counts
	 * as success, so any other response, including other 2xx codes, goes to onError. The sync, if
	 * asked for, is requested after the callback runs.
	 */
	private void deleteAccessoryRequest(DeviceRecord accessory, final ResultCallback callback, final boolean requestHomeSync) {
		CloudAuthManager.getInstance().getAmazonCredentials(new CloudAuthManager.CredentialsCallback() {
			private void handleResponse(ResultCallback callback, boolean requestHomeSync, ResponseListener2.Response res) {
				if (res.getStatusCode() == 204) {
					if (callback != null) {
						callback.onSuccess();
					}
					if (requestHomeSync) {
						getInstance().requestHomeGraphSync();
					}
				} else {
					if (callback != null) {
						callback.onError(res.getError());
					}
				}
			}

			@Override
			public void onCredentialsReceived(AWSSessionCredentials credentials) {
				HttpMethod method = HttpMethod.DELETE;
				ApiGatewaySigner signer = new ApiGatewaySigner(method.toString(), credentials);
				String url = accessoryUrl;
				//noinspection ConstantConditions
				url = String.format(url, System.getProperty("cloud.base.url", "https://api.home.example"), accessory.getDeviceId());
				Map<String, String> headers = signer.signGet(url);
				HttpRequest req = new HttpRequest(ActivityMain.getCurrentContext(), method);
				for (String key : headers.keySet()) {
					String value = headers.get(key);
					req.addHeader(key, value);
				}
				req.setUrl(url);
				req.send((res) -> handleResponse(callback, requestHomeSync, res));
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError("Unable to retrieve user's AWS credentials!");
				}
			}
		});
	}

	/**
	 * Takes records from the front of the caller's list, so the list is emptied as the work
	 * proceeds. Each delete starts only after the previous one succeeded, and the first error
	 * stops the rest. For example, three records give three DELETEs in turn, then one home graph
	 * sync and onSuccess, since the individual deletes request no sync.
	 */
	private void deleteAccessories(List<DeviceRecord> list, ResultCallback callback) {
		if (list.size() > 0) {
			deleteAccessoryAsync(list.remove(0), false, new ResultCallback() {
				@Override
				public void onSuccess() {
					if (list.size() > 0) {
						deleteAccessories(list, callback);
					} else {
						getInstance().requestHomeGraphSync();
						if (callback != null) {
							callback.onSuccess();
						}
					}
				}

				@Override
				public void onError(String error) {
					if (callback != null) {
						callback.onError(error);
					}
				}
			});
		} else {
			// An empty list reports success without requesting a sync.
			if (callback != null) {
				callback.onSuccess();
			}
		}
	}
}
