/*
 * Support screen that links to help pages, device settings and diagnostics, and offers a grid of
 * products whose help pages open in an overlap. Most rows are wired once in onCreateView. The
 * location permission, location services and Bluetooth rows are status rows that accept refreshes
 * when matching events arrive. Help pages open as FragmentWebsiteGeneric overlaps built with a URL
 * string and a title. The one exception is the fan switch product, which opens a FragmentVideo.
 * Bluetooth taps go through a confirm dialog before the enable or restart dialog is created.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.colors.ProductType;
import app.dialog.BluetoothRestartDialog;
import app.dialog.ConfirmDialog;
import app.dialog.LocationPermissionDialog;
import app.dialog.LocationServicesDialog;
import app.dialog.TurnOnBluetoothDialog;
import app.events.AppEvent;
import app.events.EventKind;
import app.eventbus.Event2;

import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.ManagerStateListener;
import com.miraro.connected.R;
import com.miraro.connected.iotdiagnostics.FragmentIoTDiagGetStarted;
import com.miraro.connected.garnolix.FragmentGarnoLix;
import com.miraro.connected.utilities.ProductAdapter;
import com.miraro.connected.utilities.SupportLinks;

import java.util.ArrayList;

public class FragmentSupport extends BaseLifecycleFragment implements ProductAdapter.OnProductClickListener
{
    public static FragmentSupport newInstance()
    {
        return new FragmentSupport();
    }

    /**
     * One event is checked twice, once as an AppEvent and once as an EventKind, so both switches
     * can react to it. Every path returns false.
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
                case LOCATION_PERMISSION_CHANGED:
                    updateLocationPermissionRow();
                    break;
                case LOCATION_SERVICES_CHANGED:
                    updateLocationServicesRow();
                    break;
            }
        }

        EventKind eventKind = event.getEnumOfType(EventKind.class);

        if (eventKind != null)
        {
            switch (eventKind)
            {
                case STATE_EVENT:
                    ManagerStateListener.StateEvent stateEvent = event.getParamOfType(ManagerStateListener.StateEvent.class);

                    // The Bluetooth row is refreshed only when the manager enters on, off or
                    // either transition state.
                    if (stateEvent.didEnterAny(BleManagerState.ON, BleManagerState.OFF, BleManagerState.TURNING_ON, BleManagerState.TURNING_OFF))
                    {
                        updateBluetoothRow();
                    }
                    break;
            }
        }

        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back closes this overlap screen and reports the press as handled.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent; every setup and update helper below reads views from
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_support, null);

        setUpProductRecycler();

        setUpHomeAssistantsRow();
        setUpSchedulesRow();
        setUpHomeSharingRow();
        setUpSearchTopicsRow();

        setUpAppInfoRow();
        setUpBleSettingsRow();

        updateLocationPermissionRow();
        updateLocationServicesRow();
        updateBluetoothRow();

        setUpNetworkDiagRow();
        setUpRemoteAccessDiagRow();
        setUpTermsRow();
        setUpPrivacyPolicyRow();

        SupportLinks.bindSupportLinks(this);

        return rootView;
    }

    private void setUpHomeAssistantsRow()
    {
        LinearLayout homeAssistantsLayout = rootView.findViewById(R.id.homeAssistantsLayout);
        String title = getString(R.string.home_assistants);
        // The title string may contain line breaks; they become spaces so the page title reads as
        // one line.
        title = title.replace("\n", " ");

        // Built once at setup, so every tap shows this same fragment instance.
        FragmentWebsiteGeneric fragment = new FragmentWebsiteGeneric(getString(R.string.voice_assistant_support_url), title);

        homeAssistantsLayout.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(fragment));
    }

    private void setUpSchedulesRow()
    {
        LinearLayout schedulesLayout = rootView.findViewById(R.id.schedulesAndTriggersLayout);
        String title = getString(R.string.schedules_and_triggers);

        FragmentWebsiteGeneric fragment = new FragmentWebsiteGeneric(getString(R.string.automation_support_url), title);

        schedulesLayout.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(fragment));
    }

    private void setUpHomeSharingRow()
    {
        LinearLayout homeSharingLayout = rootView.findViewById(R.id.homeSharingLayout);
        String title = getString(R.string.home_sharing);
        title = title.replace("\n", " ");

        FragmentWebsiteGeneric fragment = new FragmentWebsiteGeneric(getString(R.string.home_sharing_support_url), title);

        homeSharingLayout.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(fragment));
    }

    private void setUpSearchTopicsRow()
    {
        TextView searchAllTopicsTextView = rootView.findViewById(R.id.searchAllTopicsTextView);

        FragmentWebsiteGeneric fragment = new FragmentWebsiteGeneric(getString(R.string.search_all_topics_support_url), getString(R.string.search_all_topics));

        searchAllTopicsTextView.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(fragment));
    }

    private void setUpAppInfoRow()
    {
        TextView appInfoTextView = rootView.findViewById(R.id.appInfoTextView);
        appInfoTextView.setOnClickListener((view) -> PermissionHelper.getInstance().openAppSettings());
    }

    private void setUpBleSettingsRow()
    {
        TextView bleSettingsTextView = rootView.findViewById(R.id.bleSettingsTextView);
        bleSettingsTextView.setOnClickListener((view) -> PermissionHelper.getInstance().openBluetoothSettings());
    }

    private void updateLocationPermissionRow()
    {
        TextView locPermissionTextView = rootView.findViewById(R.id.locPermissionTextView);
        PermissionHelper permissionHelper = PermissionHelper.getInstance();
        // The row is shown only while the permission is missing, as the way to grant it.
        locPermissionTextView.setVisibility(permissionHelper.isLocationGranted() ? View.GONE : View.VISIBLE);
        locPermissionTextView.setOnClickListener((view) -> openLocationPermissionSettings(view));
    }

    private void updateLocationServicesRow()
    {
        TextView locServicesTextView = rootView.findViewById(R.id.locServicesTextView);
        PermissionHelper permissionHelper = PermissionHelper.getInstance();
        // The row is shown only while location services are off.
        locServicesTextView.setVisibility(permissionHelper.isLocationServiceEnabled() ? View.GONE : View.VISIBLE);
        locServicesTextView.setOnClickListener((view) -> openLocationServicesSettings(view));
    }

    private void updateBluetoothRow()
    {
        TextView turnOnBleTextView = rootView.findViewById(R.id.turnOnBleTextView);
        BleManager bleManager = BleManager.get(getContext());
        // When Bluetooth is on, the label offers a restart; in any other state, including the
        // transitions, it offers to turn Bluetooth on.
        int stringId = bleManager.isAny(BleManagerState.ON) ? R.string.restart_android_bluetooth_title : R.string.turn_on_bluetooth_title;
        turnOnBleTextView.setText(stringId);
        turnOnBleTextView.setOnClickListener((view) -> onBluetoothRowClicked(view));
    }

    private void setUpNetworkDiagRow()
    {
        TextView networkDiagTextView = rootView.findViewById(R.id.networkDiagTextView);
        networkDiagTextView.setOnClickListener((view) -> {
            NavigationController.getInstance().showFragmentOverlap(FragmentGarnoLix.newInstance());
        });
    }

    private void setUpRemoteAccessDiagRow()
    {
        TextView remoteAccessDiagTextView = rootView.findViewById(R.id.remoteAccessDiagTextView);
        remoteAccessDiagTextView.setOnClickListener((view) -> {
            NavigationController.getInstance().showFragmentOverlap(FragmentIoTDiagGetStarted.newInstance());
        });
    }

    private void setUpTermsRow()
    {
        TextView termsOfUseTextView = rootView.findViewById(R.id.termsOfUseTextView);

        FragmentWebsiteGeneric fragment = new FragmentWebsiteGeneric(getString(R.string.terms_of_use_support_url), getString(R.string.terms_of_use));

        termsOfUseTextView.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(fragment));
    }

    private void setUpPrivacyPolicyRow()
    {
        TextView privacyPolicyTextView = rootView.findViewById(R.id.privacyPolicyTextView);
        privacyPolicyTextView.setOnClickListener((view) -> {
            NavigationController.getInstance().showFragmentOverlap(FragmentPrivacyPolicy.newInstance());
        });
    }

    private void setUpProductRecycler()
    {
        RecyclerView productRecyclerView = rootView.findViewById(R.id.productRecyclerView);

        // Three columns with the nine products below fill exactly three rows.
        int spanCount = 3;
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);

        productRecyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is disabled, so the grid does not take part in nested scrolling with
        // its parent.
        productRecyclerView.setNestedScrollingEnabled(false);

        ArrayList<ProductType> products = buildProductList();
        ProductAdapter adapter = new ProductAdapter(getContext(), products);
        adapter.setOnProductClickListener(this);
        productRecyclerView.setAdapter(adapter);
    }

    private ArrayList<ProductType> buildProductList()
    {
        ArrayList<ProductType> products = new ArrayList<>();

        // Insertion order here is the order of the cells in the grid.
        products.add(ProductType.Switch);
        products.add(ProductType.Socket);
        products.add(ProductType.OutdoorSwitch);
        products.add(ProductType.Dimmer);
        products.add(ProductType.WallSwitch);
        products.add(ProductType.Outlet);
        products.add(ProductType.Thermostat);
        products.add(ProductType.InstantSwitch);
        products.add(ProductType.FanSwitch);

        return products;
    }

    private void openLocationPermissionSettings(View view)
    {
        // Building the dialog is the only step; nothing else is done with the instance here.
        new LocationPermissionDialog(getContext());
    }

    private void openLocationServicesSettings(View view)
    {
        new LocationServicesDialog(getContext());
    }

    private void onBluetoothRowClicked(View view)
    {
        BleManager bleManager = BleManager.get(getContext());
        // Only the OFF state leads to the enable dialog. Every other state leads to the restart
        // dialog, including TURNING_ON, whose label still reads as turn on.
        if (bleManager.isAny(BleManagerState.OFF))
        {
            new ConfirmDialog(getContext(), R.string.turn_on_bluetooth_title, R.string.turn_on_bluetooth_message, this::enableBluetooth);
        }
        else
        {
            String title = getString(R.string.restart_android_bluetooth_title);
            String message = getString(R.string.restart_android_bluetooth_message);

            new ConfirmDialog(getContext(), title, message, this::restartBluetooth);
        }
    }

    /**
     * The parameter matches the confirm dialog's callback shape and is not read.
     */
    private void restartBluetooth(boolean[] bools)
    {
        new BluetoothRestartDialog(getContext());
    }

    private void enableBluetooth(boolean[] bools)
    {
        new TurnOnBluetoothDialog(getContext());
    }

    @Override
    public void onProductClick(ProductType productType)
    {
        // The fan switch opens the video page, which switches to landscape while shown. Every
        // other product opens its support URL as a plain web page.
        if(productType == ProductType.FanSwitch) {
            FragmentVideo fragment = new FragmentVideo(productType.getSupportUrl(), productType.getName());
            NavigationController.getInstance().showFragmentOverlap(fragment);
        } else {
            FragmentWebsiteGeneric fragment = new FragmentWebsiteGeneric(productType.getSupportUrl(), productType.getName());
            NavigationController.getInstance().showFragmentOverlap(fragment);
        }
    }
}
