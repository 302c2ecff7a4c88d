/*
 * Wraps Login with Amazon authorization in a lazily created singleton. authorize() starts the
 * interactive flow through a RequestContext, whose registered listener reports back. login() and
 * loginSilently() instead ask AuthorizationManager for a cached profile-scope token. Both paths
 * end in onAuthorized, onAuthError or onCancelled, which update the authorized flag and, on
 * success, hand the access token and the current listener to CloudAuthManager for account linking.
 * The listener field is shared state that each call overwrites, so only the most recent caller is
 * notified. The hosting activity must forward onResume so the interactive flow can report back.
 */
package app.auth;

import android.app.Activity;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.NetworkMonitor;
import com.miraro.connected.voice.VoiceAccessoryManager;

public class AmazonAuthManager {

	/**
	 * Narrower callback used by login(); it has no cancellation case.
	 */
	public interface ResultCallback {

		void onSuccess();

		void onError( AuthError error );
	}

	/**
	 * Full callback kept in the listener field. Nothing in this class calls onSuccess directly; on
	 * authorization the listener is passed on to CloudAuthManager.
	 */
	public interface AuthListener {

		void onCancel( AuthCancellation cancellation );

		void onError( AuthError error );

		void onSuccess();
	}

	public interface SignOutCallback {

		void onError( AuthError error );

		void onSuccess();
	}

	// --

	private static AmazonAuthManager instance;

	/**
	 * Not synchronized. The first call must happen once ActivityMain has a current activity,
	 * because the constructor builds the RequestContext from it.
	 */
	public static AmazonAuthManager getInstance()
	{
		if( instance == null ) {
			instance = new AmazonAuthManager();
		}
		return instance;
	}

	// --

	private final RequestContext requestContext;

	private AuthListener listener;
	private String accessToken;
	private boolean authorized;

	private User user;

	private AmazonAuthManager()
	{
		// The RequestContext is bound to whichever activity is current when the singleton is first
		// built.
		this.requestContext = RequestContext.create( ActivityMain.getCurrentActivity() );
		this.requestContext.registerListener( new AuthorizeListener() {

			@Override public final void onSuccess( AuthorizeResult result )
			{
				// The user is captured before onAuthorized so getEmail can answer as soon as
				// linking starts.
				user = result.getUser();
				onAuthorized( result );
			}

			@Override public final void onCancel( AuthCancellation cancellation )
			{
				onCancelled( cancellation );
			}

			@Override public final void onError( AuthError error )
			{
				onAuthError( error );
			}
		} );
	}

	/**
	 * Requests a cached token without UI. When the result carries no User, the profile is fetched
	 * and connectivity is checked before the result counts as authorized. When a User is present,
	 * a null access token means no prior sign-in and is turned into an error.
	 */
	private void fetchToken( AuthListener cb )
	{
		this.listener = cb;

		AuthorizationManager.getToken( ActivityMain.getCurrentContext(), new Scope[] { ProfileScope.profile() }, new Listener<AuthorizeResult, AuthError>() {

			@Override public void onSuccess( final AuthorizeResult result )
			{
				user = result.getUser();

				if( user == null ) {
					User.fetch( ActivityMain.getCurrentContext(), new Listener<User, AuthError>() {

						private void handleConnectivityResult( AuthorizeResult result, boolean isConnected )
						{
							if( isConnected ) {
								onAuthorized( result );
							}
							else {
								// Being offline after a successful profile fetch is reported as an
								// error rather than as authorization.
								onAuthError( new AuthError( "No Internet Connection", AuthError.ERROR_TYPE.ERROR_UNKNOWN ) );
							}
						}

						@Override public void onSuccess( User fetchedUser )
						{
							user = fetchedUser;

							NetworkMonitor
								.getInstance( ActivityMain.getCurrentContext() )
								.checkConnectivity( (isConnected) -> handleConnectivityResult( result, isConnected ) );
						}

						@Override public void onError( AuthError error )
						{
							onAuthError( error );
						}
					} );
				}
				else {
					if( result.getAccessToken() != null ) {
						onAuthorized( result );
					}
					else {
						onAuthError( new AuthError( "Not logged in!", AuthError.ERROR_TYPE.ERROR_UNKNOWN ) );
					}
				}
			}

			@Override public void onError( AuthError error )
			{
				onAuthError( error );
			}
		} );
	}

	private void onCancelled( AuthCancellation cancellation )
	{
		this.authorized = false;

		if( this.listener != null ) {
			// Posted to the UI thread so the listener's cancel handler runs there.
			ActivityMain.getCurrentActivity().runOnUiThread( () -> notifyCancel( cancellation ) );
		}
	}

	private void onAuthError( AuthError error )
	{
		final Activity activity = ActivityMain.getCurrentActivity();
		final boolean wasLoggedIn = VoiceAccessoryManager.getInstance().isLoggedIn( activity );

		// Authorization stays true only when the error text equals the no-internet string resource
		// and the accessory manager already records a login, so an offline user who was signed in
		// is not logged out. Every other error clears both the flag and the stored login state.
		this.authorized = error.getMessage().equals( activity.getString( R.string.no_internet_connection ) ) && wasLoggedIn;
		VoiceAccessoryManager.getInstance().setLoggedIn( activity, this.authorized );

		if( this.listener != null ) {
			ActivityMain.getCurrentActivity().runOnUiThread( () -> notifyError( error ) );
		}
	}

	private void onAuthorized( AuthorizeResult result )
	{
		this.accessToken = result.getAccessToken();
		this.authorized = true;

		// Success is reported through CloudAuthManager, which receives the stored listener; after
		// loginSilently that listener is null.
		CloudAuthManager.getInstance().linkAmazonAccount( this.accessToken, this.listener );
	}

	private void notifyCancel( AuthCancellation cancellation )
	{
		if( this.listener != null ) {
			this.listener.onCancel( cancellation );
		}
	}

	private void notifyError( AuthError error )
	{
		if( this.listener != null ) {
			this.listener.onError( error );
		}
	}

	// --

	public final void authorize( AuthListener cb )
	{
		// Stored before the request so that the constructor's RequestContext listener reports to
		// this caller.
		this.listener = cb;
		AuthorizationManager.authorize( new AuthorizeRequest.Builder( this.requestContext )
			.addScope( ProfileScope.profile() ).build() );
	}

	public final String getEmail()
	{
		// Returns an empty string until a User has been obtained by either flow.
		return this.user == null ? "" : this.user.getUserEmail();
	}

	public final boolean isAuthorized()
	{
		return this.authorized;
	}

	public final void loginSilently()
	{
		fetchToken( null );
	}

	public final void signOut( SignOutCallback cb )
	{
		// Returns without calling cb when not authorized.
		if( !isAuthorized() ) {
			return;
		}

		AuthorizationManager.signOut( ActivityMain.getCurrentActivity(), new Listener<Void, AuthError>() {

			@Override
			public final void onSuccess( Void payload )
			{
				// Only the flag is cleared; the accessory manager's stored login state is left
				// unchanged here.
				authorized = false;

				if( cb != null ) {
					ActivityMain.getCurrentActivity().runOnUiThread( cb::onSuccess );
				}
			}

			@Override
			public final void onError( final AuthError error )
			{
				if( cb != null ) {
					ActivityMain.getCurrentActivity().runOnUiThread( () -> {
						cb.onError( error );
					} );
				}
			}
		} );
	}

	public final void onResume()
	{
		try {
			// Any exception from the SDK is logged and swallowed, so resume never fails.
			this.requestContext.onResume();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public final void login( final ResultCallback cb )
	{
		// Adapts ResultCallback to AuthListener. Cancellation is ignored, and fetchToken never
		// triggers it, because only the RequestContext listener calls onCancelled.
		fetchToken( new AuthListener() {

			@Override
			public void onError( AuthError error )
			{
				if( cb != null ) {
					cb.onError( error );
				}
			}

			@Override
			public void onSuccess()
			{
				if( cb != null ) {
					cb.onSuccess();
				}
			}

			@Override
			public void onCancel( AuthCancellation cancellation )
			{

			}
		});
	}
}
