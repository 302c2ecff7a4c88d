/*
 * Shows one device's filter status: remaining life text, a change-filter notice, the configured
 * lifetime in hours and the last reset time. It also opens the lifetime and reset screens as
 * overlays. createView fills each section through its bind method. Three filter events for the
 * same device re-run the status, lifetime and last-reset binds. The filter monitor is fetched once
 * in newInstance and kept in a field, while the last-reset time is read from the device on each
 * bind, and a false flag LiveData value returns to home.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.eventbus.Event2;
import app.screen.BaseScreen;
import app.events.ProductEvent;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.FilterMonitor;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

import java.util.Calendar;

public class FragmentFilter extends BaseLifecycleFragment {

    /**
     * Cached from device.getFilterMonitor() in newInstance; later binds read this same object
     * rather than fetching it again.
     */
    private FilterMonitor filter;
    private AbstractDevice device;

    private void openLifetime(View view) {
        NavigationController.getInstance().showFragmentOverlap(FragmentFilterLifetime.newInstance(device));
    }

    private void openReset(View view) {
        NavigationController.getInstance().showFragmentOverlap(FragmentFilterReset.newInstance(device));
    }

    private void bindFilterStatus() {
        TextView lifeRemainingTextView = (TextView) rootView.findViewById(R.id.filterLifeRemainingTextView);
        lifeRemainingTextView.setText(filter.getLifePercentText());
        TextView changeFilterTextView = (TextView) rootView.findViewById(R.id.changeFilterTextView);
        // The notice is shown only while isFilterChanged is true and is removed from layout
        // otherwise.
        changeFilterTextView.setVisibility(filter.isFilterChanged() ? View.VISIBLE : View.GONE);
    }

    private void bindLifetime() {
        RelativeLayout filterLifetimeRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.filterLifetimeRelativeLayout);
        // Tapping the lifetime row opens FragmentFilterLifetime for the same device; the listener
        // is set again each time this bind runs.
        filterLifetimeRelativeLayout.setOnClickListener((view) -> openLifetime(view));

        TextView filterLifetimeTextView = (TextView) rootView.findViewById(R.id.filterLifetimeTextView);
        // The hour count is formatted into the x_hours_capitalized string resource.
        filterLifetimeTextView.setText(AppUtils.getFormattedString(R.string.x_hours_capitalized, filter.getFilterLifetime()));
    }

    private void bindLastReset() {
        LinearLayout lastResetLinearLayout = (LinearLayout) rootView.findViewById(R.id.lastResetLinearLayout);
        // A timestamp of 0 hides the whole row; the text below is still formatted from it but
        // stays out of view.
        lastResetLinearLayout.setVisibility(device.getLastFilterReset() == 0 ? View.GONE : View.VISIBLE);

        TextView lastResetTextView = (TextView) rootView.findViewById(R.id.lastResetTextView);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(device.getLastFilterReset());
        // The pattern gives an unpadded month, a two-digit day and year, and 12-hour time with an
        // AM/PM marker, in the default time zone that Calendar.getInstance uses.
        String dateTime = DateFormat.format("M/dd/yy h:mm a", calendar).toString();
        lastResetTextView.setText(dateTime);
    }

    private void bindResetButton() {
        RelativeLayout resetFilterRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.resetFilterRelativeLayout);
        // The reset row is wired once in createView; events do not rebind it.
        resetFilterRelativeLayout.setOnClickListener((view) -> openReset(view));
    }

    private void observeConnectivity() {
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentFilter frag = new FragmentFilter();
        frag.device = device;
        frag.filter = device.getFilterMonitor();
        return frag;
    }

    @Override
    public boolean accept(Event2 event) {
        if (isInactive()) {
            return false;
        }
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            // Lifetime, runtime and change-filter events all lead to the same three rebinds; any
            // other event falls through without effect.
            switch (productEvent) {
                case THERMO_FILTER_LIFETIME_CHANGED:
                case THERMO_FILTER_RUNTIME_CHANGED:
                case THERMO_FILTER_CHANGEFILTER_CHANGED:
                    // The device is read only for these cases, and only the identical device
                    // object triggers the rebind.
                    AbstractDevice eventDevice = event.getParamOfType(AbstractDevice.class);
                    if (this.device == eventDevice) {
                        bindFilterStatus();
                        bindLifetime();
                        bindLastReset();
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filter, null);
        observeConnectivity();
        bindFilterStatus();
        bindLifetime();
        bindResetButton();
        bindLastReset();
        return rootView;
    }
}
