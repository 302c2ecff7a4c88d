package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.eventbus.EventBus;
import app.screen.BaseScreen;
import app.events.AppEvent;
import app.colors.EnableState;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

/**
 * Screen shown when only some products linked. It offers a retry, which returns to linking, or
 * done, which opens the enabled screen.
 */
class FragmentSomeProductsLinked extends BaseLifecycleFragment {

    /**
     * The retry event is dispatched before the pop back to FragmentLinkingProducts, while this
     * screen is still on top.
     */
    private void onRetryLinkingClicked(View view) {

        // Fire off the voice retry linking event.

        EventBus.getInstance().postKey(AppEvent.VOICE_RETRY_LINKING);

        // Navigate back to the linking products screen.

        onBackPressed();

    }

    /**
     * Done pushes a new FragmentEnabled as an overlap rather than popping. Back and retry instead
     * pop to FragmentLinkingProducts.
     */
    private void setupDoneButton() {

        // Hook-up the done button.

        TextView doneTextView = rootView.findViewById(R.id.doneTextView);

        // Hook-up the event of clicking the done button.

        doneTextView.setOnClickListener(v -> {

            // Show the enabled screen.

            NavigationController.getInstance().showFragmentOverlap(FragmentEnabled.newInstance());
        });

    }

    private void setupRetryLinkingButton() {

        // Hook-up the retry linking button.

        TextView retryLinkingTextView = rootView.findViewById(R.id.retryLinkingTextView);

        // Hook-up the event for clicking the retry linking button.

        retryLinkingTextView.setOnClickListener(this::onRetryLinkingClicked);

    }

    private void setupSomeProductsLinkedText() {

        TextView someLinkedTextView = rootView.findViewById(R.id.someProductsLinkedTextView);

        // Set the text of the some products linked text view.

        someLinkedTextView.setText(R.string.some_products_not_linked_message);

    }

    private void setupToolbar() {

        // Hook-up the toolbar view.

        Toolbar toolbarView = rootView.findViewById(R.id.toolbarView);

        // Set the title of the toolbar.

        toolbarView.setTitleTextView(getString(R.string.back));
    }

    public static BaseScreen newInstance(EnableState enableState) {

        // Create the fragment.

        FragmentSomeProductsLinked fragmentSomeProductsLinked = new FragmentSomeProductsLinked();
        return fragmentSomeProductsLinked;
    }

    /**
     * Both back and retry end here. Returning true stops the default back handling.
     */
    @Override
    public boolean onBackPressed() {

        // Pop back to the linking products screen.

        NavigationController.getInstance().popOverlapToTag(FragmentLinkingProducts.class.getName());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load the fragment view.

        rootView = inflater.inflate(R.layout.fragment_some_products_linked, null);
        // The setup calls read rootView, so they must follow the inflate.
        setupToolbar();
        setupSomeProductsLinkedText();
        setupDoneButton();
        setupRetryLinkingButton();
        return rootView;
    }
}
