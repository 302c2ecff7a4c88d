package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.colors.EnableState;

import com.cyritro.ui.view.Toolbar;
import com.cyritro.ui.view.UnderlinedTextView;
import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

/**
 * Screen shown when some products were not linked. Done and back both return to FragmentEnabled.
 */
class FragmentSomeProductsNotLinked extends BaseLifecycleFragment {

    /**
     * Done reuses back's behaviour, so changing onBackPressed also changes what done does.
     */
    private void onDoneClicked(View view) {

        // Pop back to the previous screen.

        onBackPressed();
    }

    private void setupDoneButton() {

        // Hook-up the done button.

        TextView doneTextView = rootView.findViewById(R.id.doneTextView);

        // Hook-up the event for clicking the done button.

        doneTextView.setOnClickListener(this::onDoneClicked);
    }

    private void setupTipSection() {

        TextView tipTextView = rootView.findViewById(R.id.tipTextView);
        UnderlinedTextView tipLinkTextView = rootView.findViewById(R.id.tipLinkTextView);

        // The tip text and link target match FragmentNoiDevicesProducts. Unlike there, this tip is
        // always visible.
        tipTextView.setText(getString(R.string.all_products_linked_home_assist_tip));
        tipLinkTextView.setUnderlinedText(getString(R.string.how_to_set_up_home_assist_app));


        // Hook-up the event of clicking the tip link message.

        tipLinkTextView.setOnClickListener(v -> {

            // Navigate to the fragment containing the Home Assist setup article.

            NavigationController.getInstance().showFragmentOverlap(FragmentLearnMore.newInstance());
        });
    }

    private void setupToolbar() {

        // Hook-up the toolbar view.

        Toolbar toolbarView = rootView.findViewById(R.id.toolbarView);

        // Set the title of the toolbar.

        toolbarView.setTitleTextView(getString(R.string.back));
    }

    public static BaseScreen newInstance(EnableState enableState) {

        // Create the fragment.

        FragmentSomeProductsNotLinked fragmentSomeProductsNotLinked = new FragmentSomeProductsNotLinked();
        return fragmentSomeProductsNotLinked;
    }

    /**
     * Pops every overlap above FragmentEnabled. Returning true consumes the press.
     */
    @Override
    public boolean onBackPressed() {

        // Pop back to the enabled screen.

        NavigationController.getInstance().popOverlapToTag(FragmentEnabled.class.getName());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load the fragment view.

        rootView = inflater.inflate(R.layout.fragment_some_products_not_linked, null);
        // The setup calls read rootView, so they must follow the inflate.
        setupToolbar();
        setupDoneButton();
        setupTipSection();
        return rootView;
    }
}
