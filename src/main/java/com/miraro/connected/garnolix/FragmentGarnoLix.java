/*
 * Drives a three-screen network diagnostics flow (landing, scanning, complete) inside one inflated
 * layout by switching which frame is visible. A scan button tap picks a scan type and moves to
 * Scanning, which starts the scan through the shared GarnoLixScanner singleton. The scanner's bus
 * events come back through accept, which updates the progress ring, moves to Complete, or returns
 * to Landing on failure. state and scanType are shared across these calls, and scanType must be
 * set before Scanning is shown because that branch reads it. Removing the fragment while Scanning
 * stops the scan.
 */
package com.miraro.connected.garnolix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.TwoButtonDialog;
import app.events.AppEvent;
import app.eventbus.Event2;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.SupportLinks;

public class FragmentGarnoLix extends BaseLifecycleFragment {

    /**
     * Screens the fragment can show; showState makes exactly one frame visible for each.
     */
    enum ViewState {
        Landing,
        Scanning,
        Complete
    }

    /**
     * Null until onCreateView shows Landing, so that first showState call never takes the early
     * return.
     */
    private ViewState state = null;
    /**
     * Set by the scan button handlers just before Scanning is shown, where it picks both the
     * duration text and the scan mode.
     */
    private GarnoLixScanner.ScanType scanType;

    public FragmentGarnoLix() {
        // Required empty public constructor
    }

    private void onQuickScanClick(View v) {
        scanType = GarnoLixScanner.ScanType.Quick;
        showState(ViewState.Scanning);
    }

    private void onDetailedScanClick(View v) {
        scanType = GarnoLixScanner.ScanType.Detailed;
        showState(ViewState.Scanning);
    }

    private void bindQuickScan() {
        TextView scanBtn = rootView.findViewById(R.id.quickScanTextView);
        scanBtn.setOnClickListener(v -> onQuickScanClick(v));
    }

    private void bindDetailedScan() {
        TextView scanBtn = rootView.findViewById(R.id.runADetailedScanTextView);
        scanBtn.setOnClickListener(v -> onDetailedScanClick(v));
    }

    private void showState(ViewState state) {
        // Asking for the current state does nothing. This matters because a tap already switches
        // to Scanning and starts the scan, so the later GARNOLIX_SCAN_STARTED event returns here
        // instead of starting a second scan.
        if (this.state == state) {
            return;
        }
        this.state = state;

        ImageView wifiImage = rootView.findViewById(R.id.wifiImageView);
        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        TextView messageTextView = rootView.findViewById(R.id.messageTextView);
        Toolbar toolbar = rootView.findViewById(R.id.toolbarView);

        RelativeLayout landingFrame = rootView.findViewById(R.id.landingFrame);
        RelativeLayout scanningFrame = rootView.findViewById(R.id.scanningFrame);
        RelativeLayout completeFrame = rootView.findViewById(R.id.completeFrame);
        LinearLayout supportLayout = rootView.findViewById(R.id.supportLayout);
        TextView rtCodeTextView = rootView.findViewById(R.id.myCodeTextView);
        TextView detailedScanBtn = rootView.findViewById(R.id.runADetailedScanTextView);

        // Every element is hidden and every toolbar option turned off first, so each case below
        // only has to turn on what its own screen needs.
        wifiImage.setVisibility(View.INVISIBLE);
        rtCodeTextView.setVisibility(View.INVISIBLE);
        landingFrame.setVisibility(View.GONE);
        scanningFrame.setVisibility(View.GONE);
        completeFrame.setVisibility(View.GONE);
        supportLayout.setVisibility(View.INVISIBLE);

        toolbar.setHasBackButton(false);
        toolbar.setHasCloseButton(false);
        toolbar.setHasOverflowMenu(false);

        toolbar.setLeftToolbarOptionTextEnabled(false);
        toolbar.setRightToolbarOptionTextEnabled(false);

        switch(state) {
            case Landing:
                toolbar.setHasBackButton(true);
                titleTextView.setText(getString(R.string.rt_network_diagnostics_title));
                messageTextView.setText(getString(R.string.rt_network_diagnostics_message));
                detailedScanBtn.setVisibility(View.VISIBLE);
                wifiImage.setVisibility(View.VISIBLE);
                landingFrame.setVisibility(View.VISIBLE);
                break;

            case Scanning:
                toolbar.setHasCloseButton(true);
                // Quick shows the thirty-second text; the other type, Detailed, shows the
                // four-minute text.
                String duration = getString( scanType == GarnoLixScanner.ScanType.Quick ? R.string.rt_time_thirty_seconds : R.string.rt_time_four_minutes );
                titleTextView.setText(R.string.rt_scanning_network_title);
                messageTextView.setText(AppUtils.getFormattedString(R.string.rt_scanning_network_message, duration));
                detailedScanBtn.setVisibility(View.INVISIBLE);
                scanningFrame.setVisibility(View.VISIBLE);
                // The percent text and ring start from zero each time a scan is started from this
                // screen.
                updateProgress(0);
                GarnoLixScanner.getInstance().startScan(scanType);
                break;

            case Complete:
                toolbar.setRightToolbarOptionText(R.string.done);
                toolbar.setRightToolbarOptionTextEnabled(true);
                titleTextView.setText(getString(R.string.rt_scan_complete_title));
                messageTextView.setText(getString(R.string.rt_scan_complete_message));
                completeFrame.setVisibility(View.VISIBLE);
                supportLayout.setVisibility(View.VISIBLE);
                rtCodeTextView.setVisibility(View.VISIBLE);
                // The code shown is the WifiDiagCode setting, the same value the scanner gives the
                // API as its username.
                rtCodeTextView.setText(AppUtils.getFormattedString(R.string.rt_my_code, DeviceRegistry.getInstance().getSetting(DeviceRegistry.SettingKey.WifiDiagCode)));
                break;
        }
    }

    /**
     * Takes a percent from 0 to 100. Below 100 it shows the value with zero decimals; at 100 or
     * more it clears the text and sets the check image. The ring always gets the ratio, for
     * example 42.7 becomes 0.427.
     */
    private void updateProgress(float progress) {
        TextView percentCompleteTextView = rootView.findViewById(R.id.percentCompleteTextView);
        PercentProgressView percentProgressView = rootView.findViewById(R.id.percentProgressView);
        if (progress < 100.0f) {
            percentCompleteTextView.setText(AppUtils.formatPercent(progress, 0));
        } else {
            percentCompleteTextView.setText("");
            percentProgressView.setImageDrawable(getResources().getDrawable(R.drawable.check));
        }
        percentProgressView.setProgressRatio(progress / 100.0f);
    }

    public static FragmentGarnoLix newInstance() {
        FragmentGarnoLix fragment = new FragmentGarnoLix();
        return fragment;
    }

    @Override
    public void onRemoving() {
        // Only an active scan needs stopping; the landing and complete screens hold nothing to
        // release.
        switch (state) {
            case Scanning:
                GarnoLixScanner.getInstance().stopScan();
                break;
            case Landing: break;
            case Complete: break;
            default:
        }
    }

    @Override
    public boolean accept(Event2 event) {

        // Events that carry no AppEvent fall through to the false return.
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch(appEvent) {
                case GARNOLIX_SCAN_STARTED:
                    showState(ViewState.Scanning);
                    break;
                case GARNOLIX_SCAN_PROGRESS:
                    Object[] args = event.getParams();
                    // The scanner posts progress already multiplied by 100, so an SDK value of
                    // 0.25 arrives here as 25.0; index 1 holds the seconds remaining.
                    float progress = ((Number) event.getParams()[0]).floatValue();
                    int secondsRemaining = ((Number) event.getParams()[1]).intValue();
                    updateProgress(progress);
                    break;
                case GARNOLIX_SCAN_FINISHED:
                    showState(ViewState.Complete);
                    break;
                case GARNOLIX_SCAN_FAILED:
                    // Parameter 0 is the ScanError the scanner posted; getMessageRes gives its own
                    // message or a generic one.
                    GarnoLixScanner.ScanError error = (GarnoLixScanner.ScanError) event.getParam(0);
                    new TwoButtonDialog(getContext(), R.string.rt_error_dialog_title, error.getMessageRes(), null, null);
                    // After a failure the Landing screen comes back so the user can pick a scan
                    // again.
                    showState(ViewState.Landing);
                    break;
                case GARNOLIX_DATA_PERSISTED:
                    break;
            }
        }
        // Returns false for every event, whether or not it was handled.
        return false;
    }

    @Override
    public void onRightOptionClicked() {
        super.onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // Back closes this overlay through the navigation controller and reports the press as
        // handled.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field is set first because the bind methods and showState all look up views through
        // rootView.
        View rootView = inflater.inflate(R.layout.fragment_garnolix_landing, null);
        this.rootView = rootView;

        SupportLinks.bindSupportLinks(this);
        bindQuickScan();
        bindDetailedScan();

        // Landing is shown last, after the buttons are bound; this also moves state off null.
        showState(ViewState.Landing);
        return rootView;
    }

}
