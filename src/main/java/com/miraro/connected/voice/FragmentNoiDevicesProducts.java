package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.colors.EnableState;

import com.cyritro.ui.view.UnderlinedTextView;
import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

/**
 * Screen shown when there are no products to link. Its labels and tip visibility depend on the
 * enable state passed to newInstance.
 */
class FragmentNoiDevicesProducts extends BaseLifecycleFragment {

    /**
     * Set only by newInstance. A null value is treated like any state other than Enabling.
     */
    private EnableState enableState;

    private void setupDoneButton() {

        // Hook-up the done button.

        TextView doneTextView = rootView.findViewById(R.id.doneTextView);

        // Set the label (localized) of the done button.

        int textResId;

        // During enabling the button reads as continuing setup. Either label pops back to
        // FragmentEnabled on click.
        if (enableState == EnableState.Enabling) {

            textResId = R.string.continue_with_setup;
        } else {

            textResId = R.string.done;
        }

        doneTextView.setText(textResId);

        // Hook-up the event to click the done button.

        doneTextView.setOnClickListener(v -> {

            // Return to the enabled screen.

            NavigationController.getInstance().popOverlapToTag(FragmentEnabled.class.getName());
        });
    }

    private void setupNoProductsText() {

        TextView noProductsTextView = rootView.findViewById(R.id.noiDevicesProductsTextView);

        // Set the text message informing the consumer that they have no products.

        noProductsTextView.setText(R.string.no_idevices_products_amazon_alexa_message);
    }

    private void setupTipSection() {

        // Hook-up the tip section at the bottom of the screen.

        LinearLayout tipLinearLayout = rootView.findViewById(R.id.tipLinearLayout);
        TextView tipTextView = rootView.findViewById(R.id.tipTextView);
        UnderlinedTextView tipLinkTextView = rootView.findViewById(R.id.tipLinkTextView);

        // Set the visibility of this section.  Hidden while we are enabling.

        int visibility;

        // The tip is hidden only while enabling. The text and link listener below are set either
        // way.
        if (enableState == EnableState.Enabling) {

            visibility = View.GONE;
        } else {

            visibility = View.VISIBLE;
        }

        tipLinearLayout.setVisibility(visibility);

        // Set the text of the tip message.

        tipTextView.setText(R.string.all_products_linked_home_assist_tip);

        // Set the text of the tip link message.

        tipLinkTextView.setUnderlinedText(R.string.how_to_set_up_home_assist_app);

        // Hook-up the event of clicking the tip link message.

        tipLinkTextView.setOnClickListener(v -> {

            // Navigate to the fragment containing the Home Assist setup article.

            NavigationController.getInstance().showFragmentOverlap(FragmentLearnMore.newInstance());
        });
    }

    public static BaseScreen newInstance(EnableState enableState) {

        // Create the fragment.

        FragmentNoiDevicesProducts fragment = new FragmentNoiDevicesProducts();
        fragment.enableState = enableState;
        return fragment;
    }

    /**
     * Each setup method reads rootView, so they must all run after the inflate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load the fragment view.

        rootView = inflater.inflate(R.layout.fragment_no_idevices_products, null);
        setupNoProductsText();
        setupTipSection();
        setupDoneButton();
        return rootView;
    }

    /**
     * Returning true swallows the back press, so leaving this screen goes through the done button
     * or the tip link.
     */
    @Override
    public boolean onBackPressed() {

        // Consume the back press.

        return true;
    }
}
