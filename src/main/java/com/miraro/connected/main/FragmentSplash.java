/*
 * Splash screen that can sign in silently and sync before leaving for the home screen or initial
 * setup. Two flags gate navigation: readyToNavigate is set by the auth and sync callbacks or by a
 * timeout, and navigated makes the move happen only once. The move itself is driven by
 * ON_UPDATE_EVENT deliveries to accept, measured against startTimeMillis. The spacers around the
 * logo are sized after the first layout pass from the window frame and the navigation bar height.
 */
package com.miraro.connected.main;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.analytics.AnalyticsLogger;
import app.auth.CloudAuthManager;
import app.eventbus.Event2;
import app.events.AppEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.voice.VoiceAccessoryManager;

public class FragmentSplash extends BaseLifecycleFragment implements CloudAuthManager.AuthListener
{

    private Intent launchIntent;
    /**
     * Set once sign-in or sync has finished, been skipped or timed out; navigation waits for it.
     */
    private boolean readyToNavigate = false;
    /**
     * Keeps navigation to a single run even though update events keep arriving.
     */
    private boolean navigated = false;
    private boolean shouldSync = false;
    /**
     * Reference time for both update-event thresholds. It is set at view creation and reset by
     * markReadyToNavigate.
     */
    private long startTimeMillis;

    private void adjustSpacerHeights() {

        // bottom spacer
        Rect visibleFrame = new Rect();
        // visibleFrame.top is the offset of the visible frame's top edge. The bottom spacer is given
        // that height.
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        int spacerHeight = visibleFrame.top;
        View spacer = rootView.findViewById(R.id.logoSpacerBottomView);
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.height = spacerHeight;
        spacer.setLayoutParams(params);

        // top spacer
        spacer = rootView.findViewById(R.id.logoSpacerTopView);
        params = spacer.getLayoutParams();
        spacerHeight = getNavigationBarHeight();
        params.height = spacerHeight;
        spacer.setLayoutParams(params);

    }

    /**
     * Usable metrics exclude system decorations, while real metrics cover the whole display, and
     * their difference is the height those decorations take. For example, a real height of 2400
     * and a usable height of 2270 gives 130 pixels. The result is 0 when the real height is not
     * larger.
     */
    private int getNavigationBarHeight()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int usableHeight = displayMetrics.heightPixels;
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int realHeight = displayMetrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }

    private void navigateToNextScreen()
    {
        if (readyToNavigate && !navigated)
        {
            navigated = true;

            if (SetupFlow.isHubConnected())
            {
                NavigationController.getInstance().replaceRootFragment(FragmentHome.newInstance());
                // The launch intent is handed over only on the path to the home screen; the setup
                // path does not use it.
                VoiceAccessoryManager.getInstance().handleDeepLink(launchIntent);
            }
            else
            {
                SetupFlow.start(SetupFlow.SetupMode.InitialSetup);
            }
        }
    }

    private void stopLoader()
    {
        AnalyticsLogger.trackPairingEnd();
    }

    private void markReadyToNavigate()
    {
        // Clearing the listener stops further auth callbacks from reaching this fragment.
        // Restarting the timer means one more second must pass before navigation, except when
        // called from the timeout branch.
        CloudAuthManager.getInstance().setListener(null);
        readyToNavigate = true;

        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Both values are set on the fields directly before the fragment is returned.
     */
    public static BaseScreen newInstance(boolean shouldSync, Intent launchIntent)
    {
        FragmentSplash fragment = new FragmentSplash();
        fragment.shouldSync = shouldSync;
        fragment.launchIntent = launchIntent;
        return fragment;
    }

    @Override
    public void onIdentityId(String identityId)
    {
        Logger.log("--== on login successful");

        SyncManager syncManager = SyncManager.getInstance();
        // The default callback is wrapped: each of the four outcomes forwards to it first, then
        // marks the splash ready, so navigation is unblocked whether sync succeeds, fails, is
        // skipped or errors.
        SyncManager.SyncCallback callback = SyncManager.getInstance().getDefaultCallback();

        syncManager.sync(new SyncManager.SyncCallback()
        {
            @Override
            public void onSuccess()
            {
                Logger.log("--== on operation completed");

                callback.onSuccess();

                markReadyToNavigate();
                stopLoader();
            }

            @Override
            public void onFailure()
            {
                Logger.log("--== on operation failed");

                callback.onFailure();

                markReadyToNavigate();
                stopLoader();
            }

            @Override
            public void onSkipped()
            {
                Logger.log("--== on operation cancelled");

                callback.onSkipped();

                markReadyToNavigate();
                stopLoader();
            }

            @Override
            public void onError(SyncManager.SyncError syncError)
            {
                Logger.log("--== on operation aborted");

                callback.onError(syncError);

                markReadyToNavigate();
                stopLoader();
            }
        }, true);
    }

    @Override
    public void onSignInRequired()
    {
        Logger.log("--== on login failed");

        // No session means no sync will run, so the splash is made ready at once.
        markReadyToNavigate();
    }

    @Override
    public void onSignedOut()
    {
        Logger.log("--== on logout");

        markReadyToNavigate();
    }

    @Override
    public boolean accept(Event2 event)
    {
        if (isDetached())
        {
            return false;
        }

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);

        if (appEvent != null)
        {
            switch (appEvent)
            {
                case ON_UPDATE_EVENT:
                    // elapsedTime is fixed before markReadyToNavigate resets the timer. On a
                    // timeout tick, say 7600 ms, both checks therefore pass, and navigation
                    // happens on that same tick. After a normal sync finishing at 3000 ms, the
                    // reset timer makes navigation wait for the first tick at least 1000 ms later.
                    final long elapsedTime = System.currentTimeMillis() - startTimeMillis;
                    if (elapsedTime >= 7500)
                    {
                        markReadyToNavigate();
                    }
                    if (elapsedTime >= 1000)
                    {
                        navigateToNextScreen();
                    }
                    break;
            }
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_splash, null);
        ActivityMain.getCurrentActivity().getNavigation().prepareForSplash();

        startTimeMillis = System.currentTimeMillis();

        // Sync runs at launch only when the user is already logged in and the caller asked for it,
        // with photo sync started alongside the silent sign-in. Otherwise the splash is ready at
        // once without a timer reset, so it navigates on the first update at least one second
        // after creation.
        if (SyncManager.getInstance().isLoggedIn() && shouldSync)
        {
            CloudAuthManager authManager = CloudAuthManager.getInstance();
            authManager.setListener(this);
            authManager.silentSignIn(false, null);

            PhotoSyncManager photoSyncManager = PhotoSyncManager.getInstance();
            photoSyncManager.syncOnLaunch();
        }
        else
        {
            readyToNavigate = true;
        }

        // Spacer sizing waits for the first layout pass. The listener removes itself so the sizing
        // runs only once.
        if (rootView.getViewTreeObserver().isAlive())
        {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout() {
                    if (rootView.getViewTreeObserver() != null)
                    {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    adjustSpacerHeights();
                }
            });
        }

        return rootView;
    }
}
