/*
 * Shows the privacy settings: an advanced-analytics switch backed by DeviceRegistry, and a link
 * that opens the policy page in a generic website overlap. Toggling the switch logs a pairing
 * start or end to analytics before the new setting is stored.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;

import com.cyritro.ui.focusable.FocusableSwitch;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;

public class FragmentPrivacyPolicy extends BaseLifecycleFragment
{
    private void bindAnalyticsSwitch()
    {
        FocusableSwitch analyticsSwitch = rootView.findViewById(R.id.advancedAnalyticsSwitch);
        // The checked state is set before the listener is attached, so loading the saved value
        // neither logs nor stores anything.
        analyticsSwitch.setChecked(DeviceRegistry.getInstance().isAdvancedAnalyticsEnabled());
        analyticsSwitch.setOnCheckedChangeListener((view, enabled) -> {

            if (!enabled)
            {
                AnalyticsLogger.trackPairingEnd();
            }
            else
            {
                AnalyticsLogger.trackPairingStart();
            }

            DeviceRegistry.getInstance().setAdvancedAnalyticsEnabled(enabled);
        });
    }

    private void bindPrivacyLink()
    {
        TextView privacyLinkTextView = rootView.findViewById(R.id.privacyLinkTextView);

        // One website fragment is built at bind time, and the same instance is shown on every tap.
        final FragmentWebsiteGeneric fragmentWebsiteGeneric = new FragmentWebsiteGeneric(getString(R.string.privacy_policy_url), getString(R.string.privacy_policy));

        privacyLinkTextView.setOnClickListener((ignored) ->
        {
            NavigationController.getInstance().showFragmentOverlap(fragmentWebsiteGeneric);
        });
    }

    public static FragmentPrivacyPolicy newInstance()
    {
        return new FragmentPrivacyPolicy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated against the container without attaching, unlike the other screens here, which
        // pass null.
        rootView = inflater.inflate(R.layout.view_privacy_policy, container, false);

        bindAnalyticsSwitch();
        bindPrivacyLink();

        return rootView;
    }
}
