/*
 * Shows a device's Wi-Fi and IoT connection details as text and refreshes them on a swipe-down
 * gesture. onCreateView inflates the layout, binds each TextView into a field, wires the refresh
 * gesture and fills every value through updateAll. The same updateAll runs again on each refresh.
 * The update methods write into the bound fields, so the bind calls must run before the first
 * updateAll. The device is supplied by newInstance, and observeDeviceState returns to the home
 * screen once the device's flag turns false.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.ui.view.SwipeRefreshLayout;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import app.screen.BaseScreen;
import app.analytics.AnalyticsLogger;
import app.ui.util.ViewUtils;

/**
 * Package-private, so screens are created through newInstance from within this package.
 */
class FragmentNetworkDiagnostics extends BaseLifecycleFragment
{

    /**
     * Set only by newInstance. Every update method reads the connection through it.
     */
    private AbstractDevice device;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView wifiNetworkTextView;
    private TextView wifiAddressTextView;
    private TextView wifiConnectedTextView;
    private TextView iotPairedTextView;
    private TextView iotConnectedTextView;


    /**
     * Refresh handler. updateAll runs synchronously, so the spinner is stopped only after every
     * value has been redrawn.
     */
    private void refreshNetworkStatus()
    {
        updateAll();
        swipeRefreshLayout.setRefreshing(false);
    }

    private void bindIotConnectedView()
    {
        // The five bind methods each store one view from rootView in a field. They must run after
        // rootView is inflated and before any update method.
        iotConnectedTextView = (TextView) ViewUtils.findView(R.id.iotConnectedTextView, rootView);
    }

    private void bindIotPairedView()
    {
        iotPairedTextView = (TextView) ViewUtils.findView(R.id.iotPairedTextView, rootView);
    }

    private void initSwipeRefresh()
    {
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // The purple scheme colors the refresh spinner.
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(this::refreshNetworkStatus);
    }

    private void observeDeviceState()
    {
        // Uses the fragment as the lifecycle owner, so the observer stops receiving values once
        // the fragment's lifecycle is destroyed. A null value is ignored.
        device.getFlagLiveData().observe(this, present ->
        {
            if (present != null && !present)
                NavigationController.getInstance().returnToHome();
        });
    }

    private void bindWifiAddressView()
    {
        wifiAddressTextView = (TextView) ViewUtils.findView(R.id.wifiAddressTextView, rootView);
        // Only the network name and address views are reported to AnalyticsLogger as shown.
        AnalyticsLogger.trackViewShown(wifiAddressTextView);
    }

    private void bindWifiConnectedView()
    {
        wifiConnectedTextView = (TextView) ViewUtils.findView(R.id.wifiConnectedTextView, rootView);
    }

    private void bindWifiNetworkView()
    {
        wifiNetworkTextView = (TextView) ViewUtils.findView(R.id.wifiNetworkTextView, rootView);
        AnalyticsLogger.trackViewShown(wifiNetworkTextView);
    }

    private void updateIotConnectionState()
    {
        String iotStatus;
        // Checks are ordered from strongest to weakest. An initialized IoT transport reads
        // "connected", a connected but uninitialized one reads "connecting", and anything else
        // reads "not connected".
        if (device.getConnection().isInitializedVia(GoIPTransportType.IOT))
            iotStatus = getString(R.string.connected);
        else if (device.getConnection().isConnectedVia(GoIPTransportType.IOT))
            iotStatus = getString(R.string.connecting);
        else
            iotStatus = getString(R.string.not_connected);

        iotConnectedTextView.setText(iotStatus);
    }

    private void updateIotPaired()
    {
        // Turns the paired flag into a yes/no string through AppUtils.
        String paired = AppUtils.yesNo(device.getConnection().hasIoTPaired());
        iotPairedTextView.setText(paired);
    }

    /**
     * Redraws all five values from the device's current state. It is used both for the first fill
     * and for every swipe refresh.
     */
    private void updateAll()
    {
        updateWifiNetwork();
        updateWifiAddress();
        updateWifiConnectionState();
        updateIotPaired();
        updateIotConnectionState();
    }

    private void updateWifiAddress()
    {
        String ip;
        // While the Wi-Fi transport is inactive, the address shows the wifi_ssid_unknown text
        // instead of asking the connection for an IP.
        if (!device.getConnection().isTransportActive(GoIPTransportType.WIFI))
            ip = getString(R.string.wifi_ssid_unknown);
        else
        {
            ip = device.getConnection().getIpAddress();
            if (ip != null)
                ip = ip.replaceAll("[^\\d.]", "");
        }
        wifiAddressTextView.setText(ip);
    }

    private void updateWifiConnectionState()
    {
        String wifiStatus;
        // Same three-way order as the IoT status: initialized, then connected, then not connected.
        if (device.getConnection().isInitializedVia(GoIPTransportType.WIFI))
            wifiStatus = getString(R.string.connected);
        else if (device.getConnection().isConnectedVia(GoIPTransportType.WIFI))
            wifiStatus = getString(R.string.connecting);
        else
            wifiStatus = getString(R.string.not_connected);

        wifiConnectedTextView.setText(wifiStatus);
    }

    private void updateWifiNetwork()
    {
        String wifiNetworkSsid = device.getWifiNetworkSsid();
        // A missing SSID is shown as "not connected" rather than as empty text.
        if (wifiNetworkSsid == null)
            wifiNetworkSsid = getString(R.string.not_connected);

        wifiNetworkTextView.setText(wifiNetworkSsid);
    }

    public static BaseScreen newInstance(AbstractDevice product)
    {
        FragmentNetworkDiagnostics instance = new FragmentNetworkDiagnostics();
        instance.device = product;
        return instance;
    }

//--------------------------------------------------------------------------------------------------
// Public and protected methods
//--------------------------------------------------------------------------------------------------

    @Override
    public boolean onBackPressed()
    {
        // Back closes this overlay and reports the press as handled.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the layout root's own layout parameters are not applied.
        rootView = inflater.inflate(R.layout.fragment_network_diagnostics, null);

        // Order matters: the views must be bound and the refresh listener attached before
        // updateAll writes into the fields.
        observeDeviceState();
        bindWifiNetworkView();
        bindWifiAddressView();
        bindWifiConnectedView();
        bindIotPairedView();
        bindIotConnectedView();
        initSwipeRefresh();
        updateAll();

        return rootView;
    }

}
