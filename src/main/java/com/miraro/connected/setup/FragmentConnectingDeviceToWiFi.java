/*
 * Shows the step's progress message, which follows the message live data as it changes. Only when
 * the step reports rewac mode, it also shows a log list of ProductWifiStatus entries that is
 * refilled on every status update. Back presses send Back to the step, which is passed in through
 * the constructor.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;

import com.miraro.connected.R;

import java.util.ArrayList;
import java.util.List;

class FragmentConnectingDeviceToWiFi extends FragmentSetup<WifiSetupStep> {

    private ListView logList;
    private ArrayAdapter<WifiSetupStep.ProductWifiStatus> logAdapter;

    FragmentConnectingDeviceToWiFi(WifiSetupStep viewModel){
        super();
        this.viewModel = viewModel;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_connecting_device_to_wifi, null);

        setUpMessage();
        setUpLog();

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(WifiSetupStep.WifiSetupAction.Back);
        return true;
    }

    private void setUpMessage() {
        final TextView messageView = (TextView) rootView.findViewById(R.id.messageTextView);

        AnalyticsLogger.trackViewShown(messageView);

        // setText receives each new message while this fragment's lifecycle is active.
        viewModel.messageLiveData().observe(this, messageView::setText);

    }

    private void setUpLog() {

        View rootLayout = rootView.findViewById(R.id.wifiMigrationRelativeLayout);
        boolean showLog = viewModel.isRewacMode();
        // Outside rewac mode the whole log section is hidden, and logList and logAdapter stay
        // null.
        rootLayout.setVisibility(showLog ? View.VISIBLE : View.GONE);

        if (showLog) {

            logList = rootView.findViewById(R.id.logListView);

            List list = (List) viewModel.statusesLiveData().getValue();
            // The adapter is built from a copy of the statuses present at this moment. The live
            // value must be non-null here.
            logAdapter = new ArrayAdapter<>(getScreenContext(), R.layout.rewac_log_entry, R.id.rewacLogEntryTextView,
                    new ArrayList<WifiSetupStep.ProductWifiStatus>(list));

            // The observer is registered after the adapter exists, so onLogChanged always has a
            // logAdapter to fill. LiveData also delivers the current value to a newly active
            // observer.
            viewModel.statusesLiveData().observe(this, (statuses) -> {
                onLogChanged((List) statuses);
            });

            logList.setAdapter(logAdapter);

            TextView title = rootView.findViewById(R.id.titleTextView);
            // The title text is replaced only in rewac mode.
            title.setText(R.string.change_wifi_home_migration);
        }
    }

    /**
     * Replaces the adapter's entries with the new list and requests a redraw.
     */
    private void onLogChanged(List list) {
        logAdapter.clear();
        logAdapter.addAll(list);
        logAdapter.notifyDataSetChanged();
    }
}
