/*
 * Signs the user in with Google and exchanges the Google ID token for an Amazon Cognito identity
 * and AWS session credentials; it also links an Amazon login to a second Cognito provider. A
 * silent sign-in runs GoogleSignInTask, and its result goes through onGoogleSignInResult to
 * processSignInAccount. On success that method stores the token in googleCredentials' logins,
 * AmazonIdentityTask resolves the identity id, and onIdentityIdReceived notifies the listener,
 * subscribes push, fetches credentials and posts SYNC_LOGGED_IN. Failures that carry a resolution
 * start it with request code 9002, and onActivityResult routes codes 9001 and 9002 back into the
 * flow. All state lives in one lazily created instance; signOut clears it and raises signOuts, so
 * sign-ins already running are answered as sign-in required.
 */
package app.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.AnalyticsLogger;
import app.events.AppEvent;
import app.eventbus.EventBus;
import c.i.a.async.Strings;
import c.i.a.async.TaskManager;

import com.amazon.identity.auth.device.AuthError;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.push.PushNotificationManager;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.ResultCallback;
import com.miraro.connected.voice.VoiceAccessoryManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class CloudAuthManager {

	/**
	 * Reports the outcome of unlinkAccount; onError receives the AuthError from the Amazon
	 * sign-out.
	 */
	public static interface LoginCallback {
		void onSuccess();
		void onError(AuthError ex);
	}

	/**
	 * onError carries no reason, so a missing token, a failed identity lookup and an
	 * AmazonClientException all look the same to the caller.
	 */
	public static interface CredentialsCallback {
		void onCredentialsReceived(AWSSessionCredentials credentials);
		void onError();
	}

	/**
	 * Only one listener is held at a time; setListener replaces it, and every notification is
	 * skipped while it is null.
	 */
	public static interface AuthListener {
		void onIdentityId(String identityId);
		void onSignInRequired();
		void onSignedOut();
	}

	/**
	 * Connects the client and runs a silent Google sign-in on a worker thread. A result that is
	 * ready at once is returned and handed over by onPostExecute. Otherwise onPostExecute first
	 * hands over null and the real result arrives later through dispatchResult, so the callback
	 * can be called twice and must ignore null.
	 */
	private static final class GoogleSignInTask extends AsyncTask<GoogleApiClient, Void, GoogleSignInResult> {

		private final ResultCallback<GoogleSignInResult> callback;

		GoogleSignInTask(ResultCallback<GoogleSignInResult> callback) {
			this.callback = callback;
		}

		/**
		 * Sends delivery through the TaskManager scheduler rather than running the callback on
		 * whichever thread completes the pending result.
		 */
		private void dispatchResult(final GoogleSignInResult result) {
			TaskManager.getScheduler().post(new Runnable() {
				public void run() {
					deliverResult(result);
				}
			});
		}

		private void deliverResult(GoogleSignInResult result) {
			if (callback != null) {
				callback.onResult(result);
			}
		}

		@Override
		protected GoogleSignInResult doInBackground(GoogleApiClient... params) {
			// silentSignIn needs a connected client, so the worker thread waits here until the
			// connection attempt ends.
			params[0].blockingConnect();
			com.google.android.gms.common.api.OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(params[0]);
			// isDone is true when the answer is available at once. Otherwise the answer is waited
			// for up to 20 seconds, after which the callback gets a failed result, so even a
			// timeout still reaches processSignInAccount as a non-null result.
			if (pendingResult.isDone()) {
				GoogleSignInResult result = pendingResult.get();
				return result;
			} else {
				// Deliver the result later if it is not ready yet
				pendingResult.setResultCallback((com.google.android.gms.common.api.ResultCallback<GoogleSignInResult>) result -> dispatchResult(result),
						20L, TimeUnit.SECONDS);
			}
			// Reached on the deferred path; onPostExecute passes this null on, and
			// onGoogleSignInResult drops it.
			return null;
		}

		@Override
		protected void onPostExecute(GoogleSignInResult signInResult) {
			if (callback != null) {
				callback.onResult(signInResult);
			}
		}

	}

	/**
	 * Resolves the Cognito identity id on a worker thread; any exception is printed and turned
	 * into null, which onIdentityIdReceived treats as no new id.
	 */
	private static final class AmazonIdentityTask extends AsyncTask<CognitoCachingCredentialsProvider, String, String> {

		private final ResultCallback<String> callback;

		AmazonIdentityTask(ResultCallback<String> callback) {
			this.callback = callback;
		}

		@Override
		protected String doInBackground(CognitoCachingCredentialsProvider... params) {
			try {
				String amznIdentityId = params[0].getIdentityId();
				return amznIdentityId;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String amznIdentityId) {
			if (callback != null) {
				callback.onResult(amznIdentityId);
			}
		}
	}

	private static CloudAuthManager instance;

	/**
	 * The first call builds the instance, and its constructor builds the Google client from
	 * ActivityMain.getAppContext(), so that context must already exist.
	 */
	public static CloudAuthManager getInstance() {
		if (instance == null) {
			instance = new CloudAuthManager();
		}
		return instance;
	}
	/**
	 * Null results, which GoogleSignInTask sends when the answer is deferred, are dropped.
	 * Example: a sign-in starts with signOuts at 0 and signOut raises it to 1; the result is then
	 * replaced by a status 4 result with no resolution, which ends in notifySignInFailed.
	 */
	private void onGoogleSignInResult(boolean tryingAgain, CredentialsCallback callback, GoogleSignInResult result, int signOutsBefore) {
		if (result != null) {
			// A sign-in under way when the user was signed out answers as one started now would: sign-in required (4).
			processSignInAccount(signOutsBefore == signOuts ? result : new GoogleSignInResult(null, new Status(4)), tryingAgain, callback);
		}
	}

	/**
	 * A null callback returns before any work is done. getCredentials runs in onBackground; an
	 * AmazonClientException leaves credentials null, and onSuccess turns that into onError.
	 */
	private void fetchGoogleCredentials(final CredentialsCallback callback) {
		if (callback == null) { return; }
		TaskManager.runWithCallback(new TaskManager.Callback() {
			AWSSessionCredentials credentials;
			@Override
			public void onSuccess() {
				if (callback != null) {
					if (credentials == null) {
						callback.onError();
					} else {
						callback.onCredentialsReceived(credentials);
					}
				}
			}

			@Override
			public void onBackground() {
				try {
					credentials = googleCredentials.getCredentials();
				} catch (AmazonClientException e) {
					AnalyticsLogger.trackBack();
				}
			}
		});
	}

	/**
	 * Same pattern as fetchGoogleCredentials, reading amazonCredentials instead.
	 */
	private void fetchAmazonCredentials(final CredentialsCallback callback) {
		if (callback == null) { return; }
		TaskManager.runWithCallback(new TaskManager.Callback() {
			AWSSessionCredentials credentials;
			@Override
			public void onSuccess() {
				if (callback != null) {
					if (credentials == null) {
						callback.onError();
					} else {
						callback.onCredentialsReceived(credentials);
					}
				}
			}

			@Override
			public void onBackground() {
				try {
					credentials = amazonCredentials.getCredentials();
				} catch (AmazonClientException e) {
					AnalyticsLogger.trackBack();
				}
			}
		});
	}

	/**
	 * Clears the Google token and account so the googleIdToken check in startSignInFlow no longer
	 * blocks a new interactive sign-in, then asks the listener for one.
	 */
	private final class ConnectionFailedHandler implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(@NonNull ConnectionResult result) {
			googleIdToken = null;
			accountId = null;
			if (listener != null) {
				listener.onSignInRequired();
			}
		}
	}

	/**
	 * Built once in the constructor; connected by GoogleSignInTask and disconnected by
	 * processSignInAccount.
	 */
	private GoogleApiClient googleApiClient = null;

	/**
	 * Cognito identity id from the last accepted Google sign-in; cleared by signOut and kept when
	 * a later lookup returns nothing.
	 */
	private String identityId = null;
	/**
	 * Non-null means signed in with Google; startSignInFlow and onIdentityIdReceived both test it.
	 */
	private String googleIdToken = null;
	/**
	 * Stored by linkAmazonAccount and put into amazonCredentials' logins by loadAmazonIdentity.
	 */
	private String amazonLoginToken = null;
	private String userName = "";
	private AuthListener listener;
	/**
	 * Set when an interactive sign-in starts and cleared only by signOut, so until then
	 * startSignInFlow(false) goes to its sign-in-required branch.
	 */
	private boolean loggingIn = false;
	/** Counts signOut calls, so a silent sign-in started before one is not taken after it. */
	private volatile int signOuts = 0;
	private String accountId;
	/**
	 * Cognito provider for the Google identity: null until the first successful Google sign-in,
	 * and replaced with a fresh, cleared one by signOut.
	 */
	private CognitoCachingCredentialsProvider googleCredentials;
	/**
	 * Cognito provider for the Amazon login: created by loadAmazonIdentity and set back to null
	 * when its identity lookup fails.
	 */
	private CognitoCachingCredentialsProvider amazonCredentials;
	private boolean connected;

	private final ConnectionFailedHandler connectionFailedHandler = new ConnectionFailedHandler();


	private CloudAuthManager() {
		configureGoogleClient();
	}

	/**
	 * Interactive sign-in with tryingAgain false, so the loggingIn and googleIdToken gates apply.
	 */
	private boolean signIn() {
		return startSignInFlow(false);
	}

	/**
	 * Refreshing goes through a new silent Google sign-in, which puts a new ID token into the
	 * logins map before credentials are fetched.
	 */
	private void refreshCredentials(CredentialsCallback callback) {
		silentSignIn(false, callback);
	}

	/**
	 * Amazon credentials are fetched only after AmazonAuthManager's login succeeds; a login error
	 * becomes a plain onError.
	 */
	private void ensureAmazonCredentials(final CredentialsCallback callback) {
		AmazonAuthManager.getInstance().login(new AmazonAuthManager.ResultCallback() {
			@Override
			public void onSuccess() {
				fetchAmazonCredentials(callback);
			}

			@Override
			public void onError(AuthError ex) {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}
	/**
	 * Unlinks every device in the current home, then logs out of the voice accessory. Both
	 * outcomes of that logout lead to the same Amazon sign-out, so a voice logout error does not
	 * stop the unlink; the two branches are copies and must be changed together. A provider that
	 * existed is swapped for a new one whose cached credentials and logins are cleared, so
	 * amazonCredentials stays non-null.
	 */
	private void resetAmazonCredentials(final LoginCallback callback) {
		List<AbstractDevice> accessories = DeviceRegistry.getInstance().getCurrentHome().devicesList();
		DeviceManager deviceManager = DeviceManager.getInstance();
		VoiceAccessoryManager vam = VoiceAccessoryManager.getInstance();
		for (AbstractDevice accessory : accessories) {
			vam.unlinkAccessory(accessory, deviceManager);
		}
		vam.logout(new VoiceAccessoryManager.ResultCallback() {
			@Override
			public void onError(String error) {
				AmazonAuthManager.getInstance().signOut(new AmazonAuthManager.SignOutCallback() {
					@Override
					public void onError(AuthError ex) {
						if (callback != null) {
							callback.onError(ex);
						}
					}

					@Override
					public void onSuccess() {
						if (amazonCredentials != null) {
							amazonCredentials =
								new CognitoCachingCredentialsProvider(ActivityMain.getAppContext(), "us-east-1:YOUR_AMAZON_IDENTITY_POOL_ID", Regions.US_EAST_1);
							amazonCredentials.clearCredentials();
							amazonCredentials.clear();
							amazonCredentials.setLogins(new HashMap<>());
						}
						if (callback != null) {
							callback.onSuccess();
						}
					}
				});
			}

			@Override
			public void onSuccess() {
				AmazonAuthManager.getInstance().signOut(new AmazonAuthManager.SignOutCallback() {
					@Override
					public void onError(AuthError ex) {
						if (callback != null) {
							callback.onError(ex);
						}
					}

					@Override
					public void onSuccess() {
						if (amazonCredentials != null) {
							amazonCredentials =
								new CognitoCachingCredentialsProvider(ActivityMain.getAppContext(), "us-east-1:YOUR_AMAZON_IDENTITY_POOL_ID", Regions.US_EAST_1);
							amazonCredentials.clearCredentials();
							amazonCredentials.clear();
							amazonCredentials.setLogins(new HashMap<>());
						}
						if (callback != null) {
							callback.onSuccess();
						}
					}
				});
			}
		});
	}

	/**
	 * Request code 9002 makes onActivityResult call startSignInFlow(true) once the resolution
	 * ends. If starting the resolution throws, a retry falls back to an interactive sign-in and a
	 * first attempt reports failure.
	 */
	private void launchSignInIntent(GoogleSignInResult result, boolean tryingAgain, CredentialsCallback callback) {
		try{
			result.getStatus().startResolutionForResult(ActivityMain.getInstance(), 9002);
		}catch(Exception e){
			e.printStackTrace();


			if (tryingAgain) {
				signIn();
			} else {
				notifySignInFailed(tryingAgain, callback);
			}
		}
	}

	/**
	 * On a retry the failure is not reported and signIn is tried instead; because signIn passes
	 * tryingAgain false, it can still end in onSignInRequired. Otherwise the listener and the
	 * callback are told, and the token is dropped.
	 */
	private void notifySignInFailed(boolean tryingAgain, CredentialsCallback callback) {
		if (tryingAgain) {
			signIn();
		} else {
			if (listener != null) {
				listener.onSignInRequired();
			}
			if (callback != null) {
				callback.onError();
			}
			googleIdToken = null;
		}
	}

	/**
	 * The client was connected only for the silent sign-in, so it is disconnected first on every
	 * path. On success the provider is created once and its existing logins map is reused, so
	 * earlier entries stay and the Google entry is overwritten. A failure with a resolution starts
	 * that resolution; any other failure, including a null result, is reported.
	 */
	private void processSignInAccount(GoogleSignInResult result, boolean tryingAgain, CredentialsCallback callback) {
		googleApiClient.disconnect();
		if (result != null && result.isSuccess()) {

			GoogleSignInAccount acct = result.getSignInAccount();
			userName = acct.getEmail();
			googleIdToken = acct.getIdToken();

			Map<String, String> logins = null;
			if (googleCredentials == null) {
				googleCredentials =
					new CognitoCachingCredentialsProvider(ActivityMain.getAppContext(), "us-east-1:YOUR_GOOGLE_IDENTITY_POOL_ID", Regions.US_EAST_1);

				logins = new HashMap<>();
			} else {
				logins = googleCredentials.getLogins();
			}

			// These settings are applied on every successful sign-in, not only when the provider
			// is first created.
			googleCredentials.setRefreshThreshold(100);
			googleCredentials.setSessionCredentialsExpiration(new Date(System.currentTimeMillis() + 30000));
			googleCredentials.setSessionDuration(1);

			// Cognito reads a Google token under the accounts.google.com provider key; a new token
			// replaces the old one.
			logins.put("accounts.google.com", googleIdToken);
			googleCredentials.setLogins(logins);

			// The identity lookup can use the network, so it runs on AmazonIdentityTask's worker
			// thread and passes the same credentials callback on to onIdentityIdReceived.
			AmazonIdentityTask identityTask =
				new AmazonIdentityTask(amzIdentity -> onIdentityIdReceived(callback, amzIdentity));
			identityTask.execute(googleCredentials);
		} else {
			if (result != null && result.getStatus().hasResolution()) {
				launchSignInIntent(result, tryingAgain, callback);
			} else {
				// Without a resolution, the failure is reported here.
				notifySignInFailed(tryingAgain, callback);
			}
		}
	}

	/**
	 * Requests the email, which becomes userName, and an ID token for the given client id, which
	 * processSignInAccount hands to Cognito; the connection callbacks keep connected up to date.
	 */
	private void configureGoogleClient() {
		GoogleSignInOptions.Builder builder =
			new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		builder.requestEmail();
		builder.requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
		GoogleSignInOptions gso = builder.build();
		GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(ActivityMain.getAppContext());
		apiClientBuilder.addOnConnectionFailedListener(connectionFailedHandler);
		apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
		googleApiClient = apiClientBuilder.build();
		googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int cause) {
				connected = false;
			}

			@Override
			public void onConnected(@Nullable Bundle bundle) {
				connected = true;
			}
		});
	}

	/**
	 * Called on a TaskManager worker from linkAmazonAccount, because getIdentityId can make a
	 * network call; outcomes are posted back with runOnUiThread. The refresh threshold and
	 * expiration are set only when the provider is first created, and an existing provider only
	 * gets its Amazon token replaced. A failed lookup drops the provider and marks the voice
	 * accessory as logged out.
	 */
	private void loadAmazonIdentity(AmazonAuthManager.AuthListener callback) {
		if (amazonCredentials != null) {
			Map<String, String> logins = amazonCredentials.getLogins();
			logins.put("www.amazon.com", amazonLoginToken);
			amazonCredentials.setLogins(logins);

		} else {
			amazonCredentials =
				new CognitoCachingCredentialsProvider(ActivityMain.getAppContext(), "us-east-1:YOUR_AMAZON_IDENTITY_POOL_ID", Regions.US_EAST_1);

			amazonCredentials.setRefreshThreshold(100);
			amazonCredentials.setSessionCredentialsExpiration(new Date(System.currentTimeMillis() + 30000));
			amazonCredentials.setSessionDuration(1);

			Map<String, String> logins = amazonCredentials.getLogins();
			logins.put("www.amazon.com", amazonLoginToken);
			amazonCredentials.setLogins(logins);
		}
		try {
			// The returned id is discarded; success depends only on whether this call throws.
			amazonCredentials.getIdentityId();
		} catch (Exception ex) {
			amazonCredentials = null;
			VoiceAccessoryManager.getInstance().setLoggedIn(ActivityMain.getAppContext(), false);
			if (callback != null) {
				ActivityMain.getInstance().runOnUiThread(() -> callback.onError(null));
			}
			return;
		}
		if (callback != null) {
			ActivityMain.getInstance().runOnUiThread(callback::onSuccess);
		}
	}

	private void onIdentityIdReceived(CredentialsCallback credentialsCallback, String amzIdentity) {

		// A null or empty id keeps any earlier identityId, so a previous session still counts as
		// signed in.
		// Once signed out (no Google token), the identity of a sign-in made before is not taken.
		if (amzIdentity != null && amzIdentity.length() > 0 && googleIdToken != null) {
			identityId = amzIdentity;
		}
		// On success the listener is told first, then the push subscription, credential fetch and
		// SYNC_LOGGED_IN follow. A null identityId reports sign-in required and fails the
		// callback.
		if (identityId != null) {
			if (listener != null) {
				listener.onIdentityId(identityId);
			}
			PushNotificationManager.getInstance().subscribeIfNeeded();
			fetchGoogleCredentials(credentialsCallback);
			EventBus.getInstance().postKey(AppEvent.SYNC_LOGGED_IN);

		} else {
			if (listener != null) {
				listener.onSignInRequired();
			}
			if (credentialsCallback != null) {
				credentialsCallback.onError();
			}
		}
	}

	/**
	 * Google sign-out and access revocation are asynchronous, and their results or exceptions are
	 * only logged, so local state is cleared whether or not they succeed. Raising signOuts makes
	 * any silent sign-in already running answer as sign-in required, and clearing loggingIn lets
	 * startSignInFlow begin an interactive sign-in again.
	 */
	public void signOut() {
		try{
			Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(status -> Logger.log("Got on result callback for logging out"));
		}catch(Exception e){
			Logger.log("Exception while logging out");
		}
		try{
			Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(status -> Logger.log("Got on result callback for revoking access"));
		}catch(Exception e){
			Logger.log("Exception while revoking access");
		}
		// The provider is replaced and cleared rather than set to null, so
		// getGoogleCredentialsProvider keeps returning an object once a Google sign-in has
		// happened.
		if (googleCredentials != null) {
			googleCredentials =
					new CognitoCachingCredentialsProvider(ActivityMain.getAppContext(), "us-east-1:YOUR_GOOGLE_IDENTITY_POOL_ID", Regions.US_EAST_1);
			googleCredentials.clearCredentials();
			googleCredentials.clear();
			googleCredentials.setLogins(new HashMap<>());
		}
		identityId = null;
		googleIdToken = null;
		signOuts++;
		loggingIn = false;
		userName = "";
		EventBus.getInstance().postKey(AppEvent.SYNC_LOGGED_OUT);
		if (listener != null) {
			listener.onSignedOut();
		}

	}

	/**
	 * When Amazon is not authorized, it returns without calling the callback. The voice login flag
	 * is cleared before the reset starts, so it stays cleared even if the reset fails.
	 */
	public void unlinkAccount(final LoginCallback callback) {

		if (!AmazonAuthManager.getInstance().isAuthorized()) {
			return;
		}
		VoiceAccessoryManager vam = VoiceAccessoryManager.getInstance();
		if (vam.isLoggedIn(ActivityMain.getAppContext())) {
			vam.setLoggedIn(ActivityMain.getAppContext(), false);
			resetAmazonCredentials(callback);
		} else {
			if (callback != null) {
				callback.onSuccess();
			}
		}
	}

	/**
	 * resultCode is not checked, so a cancelled resolution on 9002 still restarts the flow. Code
	 * 9001 is the interactive sign-in started by startSignInFlow and is processed as a retry with
	 * no credentials callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9001) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			processSignInAccount(result, true, null);
		} else if (requestCode == 9002) {
			startSignInFlow(true);
		}
	}

	/**
	 * && binds tighter than ||, so the flow starts when no sign-in is in progress and no token is
	 * held, or whenever tryingAgain is set. Example: loggingIn true with tryingAgain false goes to
	 * the else branch and only notifies the listener. True is returned only after the sign-in
	 * intent is launched.
	 */
	public boolean startSignInFlow(boolean tryingAgain) {
		if (loggingIn == false && googleIdToken == null || tryingAgain) {
			int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ActivityMain.getAppContext());
			// Any non-zero errorCode returns false. showErrorDialogFragment is reached only when
			// isUserResolvableError accepts the code, and it uses request code 9002.
			if (errorCode != ConnectionResult.SUCCESS) {
				if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
					GoogleApiAvailability.getInstance().showErrorDialogFragment(ActivityMain.getInstance(), errorCode, 9002);
				}
				return false;
			}
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
			ActivityMain.getInstance().startActivityForResult(signInIntent, 9001);
			loggingIn = true;
		} else {
			if (listener != null) {
				listener.onSignInRequired();
			}
			return false;
		}
		return true;
	}

	public void setListener(AuthListener listener) {
		this.listener = listener;
	}

	/**
	 * signOuts is captured now so onGoogleSignInResult can tell whether signOut ran while the task
	 * was working.
	 */
	public void silentSignIn(final boolean tryingAgain, final CredentialsCallback callback) {
		final int signOutsBefore = signOuts;

		GoogleSignInTask googleSignInTask =
			new GoogleSignInTask(result -> onGoogleSignInResult(tryingAgain, callback, result, signOutsBefore));
		googleSignInTask.execute(googleApiClient);
	}
	/**
	 * The token is stored even when Strings.isNotEmpty rejects it; in that case the callback fails
	 * at once on the calling thread, and otherwise the work continues in loadAmazonIdentity on a
	 * worker.
	 */
	public void linkAmazonAccount(String amazonToken, final AmazonAuthManager.AuthListener callback) {
		this.amazonLoginToken = amazonToken;
		if (Strings.isNotEmpty(this.amazonLoginToken)) {
			TaskManager.getInstance().execute(() -> loadAmazonIdentity(callback));
		} else {
			if (callback != null) {
				callback.onError(null);
			}
		}
	}
	public String getIdentityId() {
		return identityId;
	}

	/**
	 * Credentials with no expiration, or expiring within five minutes, are refreshed through a
	 * silent sign-in instead of being returned. Example: an expiry 3 minutes away triggers a
	 * refresh, and one 10 minutes away returns getCredentials() at once. A null provider throws
	 * inside the try, which is logged with trackBack and also triggers a refresh.
	 */
	public void getGoogleCredentials(CredentialsCallback callback) {
		try {
			Date expiration = googleCredentials.getSessionCredentitalsExpiration();
			Date expirationWithPadding = new Date(System.currentTimeMillis() + 5 * (60 * 1000));
			if (expiration == null || expiration.before(expirationWithPadding)) {
				refreshCredentials(callback);
			} else if (callback != null) {
				callback.onCredentialsReceived(googleCredentials.getCredentials());
			}
		} catch (Exception ex) {
			AnalyticsLogger.trackBack();
			refreshCredentials(callback);
		}
	}

	public CognitoCachingCredentialsProvider getGoogleCredentialsProvider() {
		return googleCredentials;
	}
	public CognitoCachingCredentialsProvider getAmazonCredentialsProvider() {
		return amazonCredentials;
	}
	public String getUserName() {
		return this.userName;
	}
	/**
	 * Same check as getGoogleCredentials, but renewal goes through an Amazon login before the
	 * fetch.
	 */
	public void getAmazonCredentials(CredentialsCallback callback) {
		try {
			Date expiration = amazonCredentials.getSessionCredentitalsExpiration();
			Date expirationWithPadding = new Date(System.currentTimeMillis() + 5 * (60 * 1000));
			if (expiration == null || expiration.before(expirationWithPadding)) {
				ensureAmazonCredentials(callback);
			} else if (callback != null) {
				callback.onCredentialsReceived(amazonCredentials.getCredentials());
			}
		} catch (Exception ex) {
			AnalyticsLogger.trackBack();
			ensureAmazonCredentials(callback);
		}
	}
}
