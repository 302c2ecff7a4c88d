package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.LinkText;

/**
 * A fragment helping the consumer understand how to switch accounts.
 */
class FragmentSwitchingYourAccount extends BaseLifecycleFragment {

    /**
     * The click handler given to LinkText.linkify opens the more-information web page as an
     * overlap.
     */
    private void setupLinkText() {

        TextView linkTextView = rootView.findViewById(R.id.switchingYourAccountTextView);

        LinkText.linkify(linkTextView, v -> {

            // Navigate to the switching your account more information screen.

            NavigationController.getInstance().showFragmentOverlap(FragmentSwitchingYourAccountMoreInformation.newInstance());

        });
    }

    public static BaseScreen newInstance() {

        // Create and return the fragment.

        return new FragmentSwitchingYourAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load the fragment view.

        rootView = inflater.inflate(R.layout.fragment_switching_your_account, null);
        // rootView must be assigned before setupLinkText looks up the text view in it.
        setupLinkText();
        return rootView;
    }

}
