/*
 * Lists Wi-Fi networks from the step's live data in a ListView, with a fixed footer row for
 * entering a network by hand. Rows are NetworkRow items of two kinds: a network row with lock and
 * signal icons, and a progress row shown while no networks are listed. networkRows is the same
 * list the adapter holds, so it is changed in place and then announced with notifyDataSetChanged.
 * Tapping a network sends ChooseWifiNetwork with its row, the footer sends EnterWifiNetwork, and
 * back sends Back.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsLogger;
import app.screen.BaseScreen;

import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.miraro.connected.R;
import com.miraro.connected.utilities.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;

class FragmentChooseWifiNetwork extends FragmentSetup<WifiNetworkStep> {

    enum RowType {

        WifiNetwork,
        ProgressBar
    }

    static class NetworkRow {

        RowType type;
        WifiNetworkInfo info;

        NetworkRow(RowType type) {

            this.type = type;
        }
    }

    /**
     * One shared progress row instance, so contains can tell whether the progress row is already
     * in the list.
     */
    private NetworkRow progressRow = new NetworkRow(RowType.ProgressBar);
    private WifiNetworkAdapter networkAdapter;
    private ArrayList<NetworkRow> networkRows = new ArrayList<>();
    private NetworkMonitor networkMonitor;


    public static BaseScreen newInstance(WifiNetworkStep viewModel) {
        FragmentChooseWifiNetwork instance = new FragmentChooseWifiNetwork();
        instance.viewModel = viewModel;
        return instance;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_wifi_network, null);

        View footer = inflater.inflate(R.layout.fragment_choose_wifi_network_row_footer, null);
        setUpListView(footer);

        // getView reads networkMonitor to decide which SSID to show in bold.
        networkMonitor = NetworkMonitor.getInstance(getScreenContext());

        return rootView;
    }

    @Override
    public void onLeftOptionClicked() {
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(WifiNetworkStep.WifiNetworkAction.Back);
        return true;
    }
    private void onEnterNetworkClicked(View clicked) {
        viewModel.enter(WifiNetworkStep.WifiNetworkAction.EnterWifiNetwork);
    }

    private void setUpListView(View footer) {
        // The adapter wraps this very list, not a copy, so later clear and addAll calls on
        // networkRows change what the list shows.
        networkRows = new ArrayList<>();
        networkAdapter = new WifiNetworkAdapter(networkRows);
        ListView listView = (ListView) rootView.findViewById(R.id.networksListView);
        RelativeLayout layout = footer.findViewById(R.id.cellRelativeLayout);
        layout.setOnClickListener((v) -> onEnterNetworkClicked(v));
        // The footer is not part of networkRows, so its clicks go through its own listener rather
        // than through the adapter.
        listView.addFooterView(footer);
        listView.setAdapter(networkAdapter);

        viewModel.getWifiNetworks().observe(this, (networks) -> updateNetworks(networks));

        // The value comes from getNoNetworksFound. When it is true, the adapter is detached and
        // the rows leave the list.
        viewModel.getNoNetworksFound().observe(this, (hasNetworks) -> {

            if (hasNetworks != null && hasNetworks) {

                listView.setAdapter(null);
            }
        });
        // The list starts with only the progress row until a non-empty network list arrives.
        networkRows.add(progressRow);
        networkAdapter.notifyDataSetChanged();
    }

    private void updateNetworks(List networks) {
        // A non-empty list replaces every row, which also drops the progress row. An empty list
        // adds the progress row back if it is missing, and a null value leaves the rows unchanged.
        // For example, rows [progress] followed by networks [A, B] gives [A, B], and a later empty
        // list then gives [A, B, progress].
        if (networks != null && !networks.isEmpty()) {
            networkRows.clear();
            // The incoming elements are stored directly as rows, so they must be NetworkRow
            // objects; getView reads their type and info.
            networkRows.addAll(networks);
            networkAdapter.notifyDataSetChanged();
        } else {
            if (networks != null) {
                if (!networkRows.contains(progressRow)) {
                    networkRows.add(progressRow);
                    networkAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    private class WifiNetworkAdapter extends ArrayAdapter<NetworkRow> {

        private final ArrayList<NetworkRow> rows;

        WifiNetworkAdapter(ArrayList<NetworkRow> rows) {

            super(getScreenContext(), R.layout.fragment_choose_wifi_network_row, rows);
            this.rows = rows;
        }

        @Override
        public
        @NonNull
        View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            View v = convertView;
            final NetworkRow row = rows.get(position);

            if (row != null) {

                switch (row.type) {

                    case WifiNetwork:

                        final WifiNetworkInfo network = row.info;

                        // A recycled convertView always has the same view type, because
                        // getItemViewType separates network rows from progress rows. An existing
                        // view therefore already has the network row layout.
                        if (v == null) {

                            v = View.inflate(getContext(), R.layout.fragment_choose_wifi_network_row, null);
                        }

                        RelativeLayout layout = v.findViewById(R.id.cellRelativeLayout);
                        // A fresh listener is set on every bind, so a recycled view reports the
                        // row it currently shows.
                        layout.setOnClickListener((View view) -> onNetworkRowClicked(row, view));

                        TextView nameTextView = (TextView) v.findViewById(R.id.networkNameTextView);
                        AnalyticsLogger.trackViewShown(nameTextView);

                        final String ssid = network.getSsid();
                        // The network the phone is currently on, according to networkMonitor, is
                        // shown in bold. The SSID is HTML-encoded so characters such as < or &
                        // appear literally.
                        if (ssid.equals(networkMonitor.getSsid())) {
                            nameTextView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(ssid) + "</b>"));
                        } else {
                            nameTextView.setText(ssid);
                        }

                        ImageView lockedImg = v.findViewById(R.id.lockedImageView);
                        // The lock icon is hidden only for OPEN; every other security value shows
                        // it.
                        lockedImg.setVisibility(network.getSecurity() == GoIPWifiSecurity.OPEN ? View.GONE : View.VISIBLE);

                        ImageView signalImg = v.findViewById(R.id.signalStrengthImageView);
                        // Signal strength falls into bands of 20 percent. For example, RSSI -75
                        // gives 25 percent, which lies in the 21 to 40 band and picks
                        // icon_setup_wifi_1.
                        long signalStrength = rssiToPercent(network.getRssi());

                        if (signalStrength <= 20) {

                            signalImg.setImageResource(R.drawable.icon_setup_wifi_0);

                        } else if (signalStrength <= 40) {

                            signalImg.setImageResource(R.drawable.icon_setup_wifi_1);

                        } else if (signalStrength <= 60) {

                            signalImg.setImageResource(R.drawable.icon_setup_wifi_2);

                        } else if (signalStrength <= 80) {

                            signalImg.setImageResource(R.drawable.icon_setup_wifi_3);

                        } else {

                            signalImg.setImageResource(R.drawable.icon_setup_wifi_3);

                        }

                        break;

                    case ProgressBar:

                        if (v == null) {

                            v = View.inflate(getContext(), R.layout.fragment_choose_wifi_network_row_progress, null);
                        }
                        break;
                }
            }

            return v;
        }

        @Override
        public int getViewTypeCount() {

            // There are two view types, one per RowType value, so ListView keeps separate
            // recycling pools for network rows and progress rows.
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {

            // The ordinal always lies in 0 to getViewTypeCount() - 1, as ListView requires.
            return rows.get(position).type.ordinal();
        }


        private void onNetworkRowClicked(NetworkRow networkRow, View view) {
            // The whole NetworkRow is passed to the step, not only its WifiNetworkInfo.
            viewModel.enterWith(WifiNetworkStep.WifiNetworkAction.ChooseWifiNetwork, networkRow);
        }

        /**
         * Maps RSSI in dBm linearly onto 0 to 100. Values of -30 or stronger give 100 and values
         * of -90 or weaker give 0. Between them the 60 dB span is scaled and rounded half up; for
         * example, -60 gives 30 / 60 * 100 + 0.5 = 50.5, truncated to 50.
         */
        int rssiToPercent(long rssi) {

            if (rssi >= -30) {

                return 100;

            } else if (rssi <= -90) {

                return 0;

            } else {

                return ((int) (((float) (rssi - (-90)) / (float) (60) * (float) 100) + 0.5f));
            }
        }
    }
}
