/*
 * Hosts the app's main screen and holds the current activity for the whole process. onCreate
 * stores the activity in a static weak reference, keeps startup counters around device manager
 * init, starts the photo, permission, keyboard and network services, then shows either the splash
 * or the initial setup. Lifecycle callbacks keep a static paused flag, register and release the
 * location receiver and network monitor, and report analytics. As an event bus filter it reacts to
 * touch-mode checks and sync-data events by clearing caches, building dialogs or resetting to the
 * splash. Activity results go to the permission helper, the current dialog and cloud auth;
 * permission results go to the first two.
 */
package com.miraro.connected.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsLogger;
import app.auth.AmazonAuthManager;
import app.auth.CloudAuthManager;
import app.dialog.BaseDialog;
import app.dialog.OneButtonDialog;
import app.dialog.TwoButtonDialog;
import app.events.AppEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;
import app.ui.drawer.BaseNavActivity;
import app.ui.drawer.DrawerNavigator;
import app.ui.util.MathUtils;
import com.microsoft.appcenter.AppCenter;

import com.cloudrail.si.CloudRail;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.QuickColorStore;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.NetworkMonitor;
import com.miraro.connected.utilities.PreferenceStore;
import com.miraro.connected.voice.VoiceAccessoryManager;
import com.microsoft.appcenter.crashes.Crashes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

public class ActivityMain extends BaseNavActivity implements Filter
{
    /**
     * Last touch mode seen by updateTouchMode; it starts false, so the first check made in touch
     * mode counts as a change.
     */
    private boolean 					inTouchMode;
    /**
     * Static so other classes can reach the activity without holding an instance; the weak
     * reference does not keep a destroyed activity from being garbage collected.
     */
    private static WeakReference<Context> activityRef;
    /**
     * Starts true, turns false only in onResume and back to true in onPause and onDestroy;
     * isPaused and isInBackground both report this value.
     */
    private static boolean 				paused = true;
    private KeyboardHeightPopup			keyboardHeightPopup;
    private LocationServicesReceiver	locationReceiver;
    /**
     * True until the end of the first onResume, which lets onResume skip the home refresh on the
     * resume that directly follows onCreate.
     */
    private boolean 					firstResume = true;

    /**
     * Reads the root view's touch mode and posts TOUCH_MODE_CHANGED only when it differs from the
     * stored value, so listeners hear about transitions rather than every ON_UPDATE_EVENT.
     */
    private void updateTouchMode()
        {
        // Check touch mode
        View rootView = findViewById(android.R.id.content);
        boolean inTouchMode = rootView.isInTouchMode();

        // If it changed, fire event
        if (inTouchMode != this.inTouchMode)
            {
            this.inTouchMode = inTouchMode;
            EventBus.getInstance().postKey(AppEvent.TOUCH_MODE_CHANGED);
            }
        }

    public static BaseNavActivity getCurrentActivity()
        {
        return (BaseNavActivity) activityRef.get();
        }

    /**
     * Returns null before the first onCreate, and also once the activity has been collected,
     * because the weak reference then yields null.
     */
    public static Context getCurrentContext()
        {
        if (activityRef != null)
            {
            return activityRef.get();
            }
        return null;
        }

    public static ActivityMain getInstance()
        {
        return (ActivityMain) getCurrentContext();
        }

    public static Context getContext()
        {
        return getCurrentContext();
        }

    public static Context getAppContext()
        {
        return getCurrentContext().getApplicationContext();
        }

    public DrawerNavigator getNavigator()
        {
        return getNavigation();
        }

    public static boolean isPaused()
        {
        return paused;
        }

    public static boolean isInBackground()
        {
        return isPaused();
        }

    private void sendToBackground()
        {
        moveTaskToBack(true);
        }

    /**
     * The reload dialog's button and its dismissal both lead to resetToSplash, so the splash is
     * rebuilt however the dialog is closed.
     */
    private void onReloadClicked(View view)
        {
        resetToSplash();
        }

    private void onReloadDismissed(DialogInterface dialog)
        {
        resetToSplash();
        }

    /**
     * Runs when the user confirms the corrupt-data dialog; resets the sync manager and passes a
     * callback for the success, failure, skipped and error outcomes.
     */
    private void registerSyncCallbacks(View view)
        {
        SyncManager.getInstance().reset(new SyncManager.SyncCallback()
            {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onSkipped() {

            }

            @Override
            public void onError(SyncManager.SyncError error) {

            }
            });
        }

    /**
     * Closes the drawer and hides any overlay before swapping the root fragment, so neither stays
     * on top of the new splash; the launch intent is passed along with false as the first
     * argument.
     */
    private void resetToSplash()
        {
        NavigationController navigation = NavigationController.getInstance();
        navigation.closeDrawer();
        navigation.hideOverlay();
        navigation.replaceRootFragment(FragmentSplash.newInstance(false, getIntent()));
        }

    /**
     * Chooses the startup screen: with a hub connected the root becomes a splash fragment created
     * with true, otherwise the initial setup flow starts.
     */
    private void showSetupOrSplash()
        {
        if (SetupFlow.isHubConnected())
            {
            NavigationController navigation = NavigationController.getInstance();
            navigation.replaceRootFragment(FragmentSplash.newInstance(true, getIntent()));
            }
        else
            {
            SetupFlow.start(SetupFlow.SetupMode.InitialSetup);
            }
        }

    /**
     * Handles only AppEvent values; events of any other type skip the switch. Returns false for
     * every event, whether it was handled or not.
     */
    @Override
    public boolean accept(Event2 event)
        {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
            {
            switch (appEvent)
                {
                // Update the touch mode result
                case ON_UPDATE_EVENT:
                    updateTouchMode();
                    break;

                // Device bitmaps are cleared on every change, but the confirmation dialog is built
                // only once the dashboard exists and no hub setup is pending.
                case SYNC_DATA_CHANGED:
                    // Clear the cached device bitmaps
                    AbstractDevice.clearBitmapCache();

                    // Show confirmation alert
                    if (FragmentDashboard.isInitialized() && !SetupFlow.needsHubSetup())
                        {
                            new OneButtonDialog(getCurrentContext(), R.string.sync_dialog_title, R.string.sync_dialog_update_message, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                        }
                                    });
                        }
                    break;

                // Unlike the data-changed case, this dialog is built whenever the dashboard is
                // initialized, even while hub setup is pending.
                case SYNC_DATA_RELOADED:
                    // Show reload confirmation dialog
                    if (FragmentDashboard.isInitialized())
                        {
                        new OneButtonDialog(getCurrentContext(), R.string.sync_dialog_title,R.string.sync_dialog_reload_message, new View.OnClickListener()
                            {
                            @Override
                            public void onClick(View view)
                                {
                                onReloadClicked(view);
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                                {
                                onReloadDismissed(dialog);
                                }
                            });
                        }
                    break;

                // Built without a dashboard check; only the confirm button has a handler, and the
                // second button's listener is null.
                case SYNC_DATA_CORRUPT:
                    // Prompt user with option to clear bad data
                    new TwoButtonDialog(getCurrentContext(), "Sync Data Corrupt",
                            "Your sync data appears to be corrupt.  Would you like to reset it?", new View.OnClickListener()
                        {
                        @Override
                        public void onClick(View view)
                            {
                            registerSyncCallbacks(view);
                            }
                        }, null);
                    break;

                // For all other events, do nothing
                default:
                    break;
                }
            }
        return false;
        }

    /**
     * Forwards the result to the screens, the permission helper, the current dialog and cloud
     * auth, in that order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        BaseDialog.getCurrent().onActivityResult(requestCode, resultCode, data);
        CloudAuthManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Signal configuration changed
        EventBus.getInstance().postKey(AppEvent.CONFIGURATION_CHANGED);
    }

    /**
     * activityRef is set first because the startup-analytics block below calls getCurrentContext
     * to read the Android ID.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        // Passing null instead of savedInstanceState means no saved fragment state is restored;
        // with the empty onSaveInstanceState, the activity starts fresh each time.
        super.onCreate(null);
        activityRef = new WeakReference<Context>(this);
        AnalyticsLogger.trackPairingStart();

        // Keep startup counters, so a failing device manager init can be reported with context
        String currAndroidId = "<invalid>";
        String goodAndroidId = "<invalid>";
        int failCount = 0;
        int failStreak = 0;
        int successCount = 0;
        int prevSuccessStreak = 0;
        SharedPreferences prefs = null;
        try
            {
            // The counters are written as a failure before init: success streak cleared, fail
            // count and fail streak raised. If init throws or the process dies during init, the
            // stored values already record a failure, and the block after a successful init
            // overwrites them. For example, stored success 5, streak 3, fail 1, fail streak 0
            // become 5, 0, 2, 1 here and 6, 4, 1, 0 after success.
            prefs = getSharedPreferences("startupAnalytics", Context.MODE_PRIVATE);
            successCount = prefs.getInt("DMSuccessCount", 0);
            prevSuccessStreak = prefs.getInt("DMSuccessStreak", 0);
            failCount = prefs.getInt("DMFailCount", 0);
            failStreak = prefs.getInt("DMFailStreak", 0);
            goodAndroidId = prefs.getString("DMGoodAndroidID", "<invalid>");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("DMSuccessStreak", 0);
            editor.putInt("DMFailCount", failCount+1);
            editor.putInt("DMFailStreak", failStreak+1);
            editor.commit();
            // Read last, so an exception in the preference calls leaves it at the placeholder; any
            // failure in this block is ignored and startup continues.
            currAndroidId = Settings.Secure.getString(getCurrentContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        catch (Exception e)
            {
            }

        try
            {
            DeviceManager.init();
            }
            catch (Exception e)
            {
            // The pre-incremented fail values in the report match what was already committed
            // before init; the exception is wrapped in an Error and rethrown, so onCreate stops
            // here.
            Error err = new Error(e);
            ArrayList<String> data = new ArrayList<>();
            data.add("successCount: " + successCount + ", prevSuccessStreak: " + prevSuccessStreak + ", failCount: " + (++failCount)
                    + ", failStreak: " + (++failStreak) + ". goodAndroidId: " + goodAndroidId + ", currAndroidId: " + currAndroidId);
            MathUtils.logError(err, e, new ArrayList<>(data));
            // Rethrow error
            throw err;
            }
        // Restores the fail count read before init, clears the fail streak and stores this run's
        // Android ID as the last good one. If the preferences never opened, prefs is null, and the
        // exception from edit() is swallowed like any other failure here.
        SharedPreferences.Editor editor = null;
        try
            {
            editor = prefs.edit();
            editor.putInt("DMFailCount", failCount);
            editor.putInt("DMFailStreak", 0);
            editor.putInt("DMSuccessCount", ++successCount);
            editor.putInt("DMSuccessStreak", ++prevSuccessStreak);
            editor.putString("DMGoodAndroidID", currAndroidId);
            editor.commit();
            }
        catch (Exception e)
            {
            }

        // Silent Amazon login
        AmazonAuthManager.getInstance().loginSilently();

        // Start photo services
        PhotoSyncManager.getInstance().initServices();

        // The returned instances here are unused; these calls are made only for their side
        // effects.
        QuickColorStore.getInstance();

        PermissionHelper.getInstance();

        // Init the keyboard overlay
        keyboardHeightPopup = new KeyboardHeightPopup(this);
        // Shown here and hidden in onDestroy, which also drops the reference.
        keyboardHeightPopup.show();

        // Init the network monitor
        NetworkMonitor.getInstance(this);

        // Prepare home manager
        DeviceRegistry.getInstance().init();

        // Show the splash or the initial setup
        showSetupOrSplash();

        // Init the update timer
        UpdateTicker.getInstance().startTimers();

        // Prepare the event bus
        EventBus.getInstance().registerWithPriority(this, (byte) -128);

        // On back, move the app to the background instead of finishing it
        getNavigation().setBackListener(() -> sendToBackground());
        }

    @Override
    public void onDestroy()
        {
        super.onDestroy();
        // onDestroy undoes what onCreate set up: devices, the keyboard layer, the pending dialog,
        // the network monitor and the event bus registration.
        paused = true;

        // Unregistered first, so no bus events reach this activity while its services are torn
        // down.
        EventBus.getInstance().unregister(this);

        PreferenceStore.clearAll();

        // Disconnect all connected devices
        DeviceManager.getInstance().disconnectAll();

        // Clean up the keyboard layer
        keyboardHeightPopup.hide();
        keyboardHeightPopup = null;

        // Clear the pending dialog ref
        BaseDialog.clearCurrent();

        // Gracefully exit the network monitor
        NetworkMonitor.getInstance(this).unregister();
        }

    /**
     * Only browsable intents reach the photo-sync login path; any other new intent posts a
     * canceled-login event. Every intent, browsable or not, is then passed to the voice accessory
     * deep-link handler.
     */
    @Override
    protected void onNewIntent(Intent intent)
        {
        super.onNewIntent(intent);

        // Grab the deep link, if present
        Set<String> categories = intent.getCategories();
        if ((categories != null) && categories.contains(Intent.CATEGORY_BROWSABLE))
            {
            // For photo sync google login
            CloudRail.setAuthenticationResponse(intent);

            // Call event handler
            Bundle bundle = intent.getExtras();
            // A missing bundle or referrer extra leaves this null, and then no success event is
            // posted.
            Object referrer = (bundle != null) ? bundle.get(Intent.EXTRA_REFERRER) : null;
            // A browsable intent whose referrer text does not contain oauth still sets the
            // authentication response but posts nothing.
            if ((referrer != null) && referrer.toString().contains("oauth"))
                {
                NavigationController.getInstance().showDim();
                EventBus.getInstance().postKey(AppEvent.PHOTO_SYNC_GOOGLE_LOGIN_SUCCESS);
                }
            }
        else
            {
            EventBus.getInstance().postKey(AppEvent.PHOTO_SYNC_CANCELED_LOGIN);
            }

        // Handle deep link
        VoiceAccessoryManager.getInstance().handleDeepLink(intent);
        }

    @Override
    public void onPause()
        {
        super.onPause();
        paused = true;
        }

    /**
     * Forwards to the permission helper and then the current dialog; super is not called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
        {
        PermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseDialog.getCurrent().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    @Override
    protected void onSaveInstanceState(Bundle outState)
        {
        // Prevent saving the activity state
        }

    /**
     * Runs on every return to the foreground: clears paused, announces a configuration change,
     * registers the network monitor and reports the current network right away, then resumes auth.
     */
    @Override
    public void onResume()
        {
        super.onResume();

        paused = false;

        // Send configuration changed event
        EventBus.getInstance().postKey(AppEvent.CONFIGURATION_CHANGED);

        // Monitor network changes
        NetworkMonitor.getInstance(this.getCurrentContext()).register();

        // Set up crash reporting
        Class[] services = new Class[1];
        services[0] = Crashes.class;
        AppCenter.start(this.getApplication(), "YOUR_APP_SECRET", services);

        NetworkMonitor.getInstance(this).onNetworkChanged();

        AmazonAuthManager.getInstance().onResume();

        // Refresh list if necessary
        if (!firstResume && !SetupFlow.isHubDisconnected() && FragmentDashboard.isInitialized())
            {
            // The home list is refreshed and discovery restarted only from the second resume on,
            // and only while the hub is not disconnected and the dashboard is built.
            FragmentHome.requestRefresh();
            DeviceManager.getInstance().restartDiscovery();
            }
        // Cleared after the check, so the first resume, which follows onCreate, does not trigger
        // the refresh.
        firstResume = false;
        // Log the pairing session now
        AnalyticsLogger.trackPairingEnd();
        }

    /**
     * Registers a new receiver for location provider changes on each start; onStop unregisters it,
     * so the two callbacks stay paired.
     */
    @Override
    public void onStart()
        {
        super.onStart();

        // Prepare to monitor location services intents
        locationReceiver = new LocationServicesReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(locationReceiver, filter);

        // Report the AHM counts for analytics
        AnalyticsLogger.reportAhmCounts();
        }

    @Override
    public void onStop()
        {
        super.onStop();

        // Cancel location services intents
        if (locationReceiver != null)
            {
            unregisterReceiver(locationReceiver);
            // Nulling it lets the check above skip the unregister if onStop runs again without a
            // matching onStart.
            locationReceiver = null;
            }

        // Log the unreachable percentage
        AnalyticsLogger.logUnreachablePercent();

        // Log the dimmer stats
        AnalyticsLogger.logDimmerStats();
        }

    @Override
    public boolean usesDefaultLayout()
        {
        return true;
        }
}
