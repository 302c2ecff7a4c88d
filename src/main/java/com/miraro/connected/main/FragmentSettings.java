/*
 * Builds the settings screen's rows for the account, last sync, photo sync, home assistant and
 * reset home, each showing current manager state and opening another overlap screen when tapped.
 * onCreateView inflates rootView and then runs every row helper once. accept later re-runs only
 * the helpers an event affects. Every helper reads views from rootView, so it must be assigned
 * before any of them run. Each refresh replaces the row's click listener, so a tap always follows
 * the latest state.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.auth.CloudAuthManager;
import app.colors.ErrorCode;
import app.events.AppEvent;
import app.eventbus.Event2;
import c.i.a.async.Strings;
import app.ui.util.ViewUtils;

import com.miraro.connected.R;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.voice.VoiceAccessoryManager;

import java.util.Calendar;

public class FragmentSettings extends BaseLifecycleFragment
{
    public static FragmentSettings newInstance()
    {
        return new FragmentSettings();
    }

    /**
     * Events are ignored while detached, because every refresh reads views from rootView. A sync
     * login change updates the account row, the last-sync line and the photo row together. Both
     * voice events refresh only the home assistant row. Every path returns false.
     */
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
                case VOICE_STATUS_CHANGED:
                    updateHomeAssistantRow();
                    break;

                case SYNC_LOGGED_IN:
                case SYNC_LOGGED_OUT:
                    updateHomeSyncRow();
                    updateLastSyncTime();
                    updatePhotoSyncRow();
                    break;

                case PHOTO_SYNC_LOGGED_IN_OR_OUT:
                    updatePhotoSyncRow();
                    break;

                case VOICE_ENABLE_STATUS_CHANGED:
                    updateHomeAssistantRow();
                    break;
            }
        }

        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back closes this overlap screen and reports the press as handled by returning true.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without a parent, so its root layout attributes are not applied
        // from XML. The row helpers below depend on rootView being set here.
        rootView = inflater.inflate(R.layout.fragment_settings, null);

        updateHomeSyncRow();
        updateLastSyncTime();
        updatePhotoSyncRow();
        updateHomeAssistantRow();
        setUpResetHomeRow();

        return rootView;
    }

    private void setUpResetHomeRow()
    {
        RelativeLayout resetHomeRelativeLayout = rootView.findViewById(R.id.resetHomeRelativeLayout);
        // Only this row's listener is set once; the other rows are rebuilt on each refresh.
        resetHomeRelativeLayout.setOnClickListener((v) -> {
            NavigationController.getInstance().showFragmentOverlap(FragmentResetHome.newInstance());
        });
    }

    private void updateHomeAssistantRow()
    {
        // The voice manager's login state picks both the label and whether the check mark is
        // shown.
        boolean isEnabled = VoiceAccessoryManager.getInstance().isLoggedIn(getContext());

        TextView homeAssistantTextView = (TextView)rootView.findViewById(R.id.homeAssistantLeftTextView);
        ImageView homeAssistantCheckImageView = rootView.findViewById(R.id.homeAssistantCheckImageView);

        homeAssistantTextView.setText(isEnabled ? R.string.home_assistant : R.string.enable_home_assistant);
        homeAssistantCheckImageView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

        RelativeLayout homeAssistantRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.homeAssistantRelativeLayout);
        // The target fragment is fetched from the voice manager at click time, not when the row
        // refreshes.
        homeAssistantRelativeLayout.setOnClickListener((v) -> NavigationController.getInstance().showFragmentOverlap(VoiceAccessoryManager.getInstance().getHomeFragment()));
    }

    private void updateHomeSyncRow()
    {
        RelativeLayout homeSyncRelativeLayout = ViewUtils.findView(R.id.homeSyncRelativeLayout, rootView);

        boolean isCloudSignedIn = SyncManager.getInstance().isLoggedIn();

        String userId = CloudAuthManager.getInstance().getIdentityId();

        // An identity counts only when it is non-null and non-empty.
        boolean isForAppSigned = userId != null && !userId.isEmpty();

        String userName = CloudAuthManager.getInstance().getUserName();

        boolean hasUserName = Strings.isNotEmpty(userName);

        TextView homeSyncLeftTextView = ViewUtils.findView(R.id.homeSyncLeftTextView, rootView);
        TextView homeSyncRightTextView = ViewUtils.findView(R.id.homeSyncRightTextView, rootView);

        // Label and tap target follow the user name, not either login flag. With a name, the row
        // shows it and opens the account screen. Without one, it shows the login label and starts
        // setup in sync-from-settings mode.
        if (hasUserName)
        {
            homeSyncLeftTextView.setText(R.string.account);
            homeSyncRightTextView.setText(userName);
        }
        else
        {
            homeSyncLeftTextView.setText(R.string.login);
            homeSyncRightTextView.setText("");
        }

        // hasUserName is captured when the row refreshes, so each refresh installs a listener that
        // matches the current state.
        homeSyncRelativeLayout.setOnClickListener((v) -> {
            if (hasUserName)
            {
                NavigationController.getInstance().showFragmentOverlap(FragmentHomeSyncAccount.newInstance());
            }
            else
            {
                SetupFlow.start(SetupFlow.SetupMode.SyncFromSettings);
            }
        });

        ImageView homeSyncErrorImageView = ViewUtils.findView(R.id.homeSyncErrorImageView, rootView);

        // The icon shows when the two sign-in views disagree: for example, SyncManager reports
        // logged in while the identity id is null or empty, or an identity exists while
        // SyncManager reports logged out. When both agree, whether signed in or out, it is hidden.
        boolean hasSynchronizedError = isCloudSignedIn != isForAppSigned;

        homeSyncErrorImageView.setVisibility(hasSynchronizedError ? View.VISIBLE : View.GONE);
    }

    private void updateLastSyncTime()
    {
        SyncManager syncManager = SyncManager.getInstance();

        long lastTimestamp = syncManager.getLastSyncTimestamp();

        String timeString;

        // A timestamp of zero or below means no sync has been recorded, so the "never" text is
        // used.
        if (lastTimestamp <= 0)
        {
            timeString = getString(R.string.sync_time_never);
        }
        else
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastTimestamp);
            // The pattern gives the month without a leading zero, a two-digit day and year, and
            // 12-hour time with an AM/PM marker.
            timeString = DateFormat.format("M/dd/yy h:mm a", cal).toString();
        }

        ErrorCode lastError = syncManager.getLastError();

        String message = AppUtils.getFormattedString(R.string.sync_last_format_string, timeString);

        // A recorded error replaces the last-sync text entirely with the error string built from
        // its display code. It is also logged to analytics on every refresh while it remains,
        // including each event-driven refresh.
        if (lastError != null)
        {
            message = AppUtils.getFormattedString(R.string.EC__Sync, lastError.getDisplayCode());

            AnalyticsLogger.logDeviceTypeFailure(lastError, null);
        }

        TextView lastSyncTimeTextView = (TextView)rootView.findViewById(R.id.lastSyncTimeTextView);
        // Red marks an error and gray otherwise. The line is hidden when sync is logged out, but
        // its color and text are still set.
        lastSyncTimeTextView.setTextColor(AppUtils.getAppColor(lastError != null ? R.color.deep_red : R.color.gray));
        lastSyncTimeTextView.setVisibility(SyncManager.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
        lastSyncTimeTextView.setText(message);
    }

    private void updatePhotoSyncRow()
    {
        LinearLayout photoSyncLinearLayout = (LinearLayout)rootView.findViewById(R.id.photoSyncLinearLayout);

        PhotoSyncManager photoSyncManager = PhotoSyncManager.getInstance();

        // The whole photo section is hidden unless the manager is configured. The row below is
        // still updated either way.
        photoSyncLinearLayout.setVisibility(photoSyncManager.isConfigured() ? View.VISIBLE : View.GONE);

        RelativeLayout photoSyncRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.photoSyncRelativeLayout);
        TextView photoSyncLeftTextView = (TextView)rootView.findViewById(R.id.photoSyncLeftTextView);
        TextView photoSyncRightTextView = (TextView)rootView.findViewById(R.id.photoSyncRightTextView);

        // When logged in, the row shows "on" with the service name and opens the account screen.
        // When logged out, it shows "off" with an empty right label and opens the photo sync
        // screen.
        if (photoSyncManager.isLoggedIn())
        {
            photoSyncLeftTextView.setText(R.string.on);
            photoSyncRightTextView.setText(photoSyncManager.getServiceName());

            photoSyncRelativeLayout.setOnClickListener((v) -> {
                NavigationController.getInstance().showFragmentOverlap(FragmentPhotoSyncAccount.newInstance());
            });
        }
        else
        {
            photoSyncLeftTextView.setText(R.string.off);
            photoSyncRightTextView.setText("");

            photoSyncRelativeLayout.setOnClickListener((v) -> {
                NavigationController.getInstance().showFragmentOverlap(FragmentPhotoSync.newInstance());
            });
        }
    }
}
