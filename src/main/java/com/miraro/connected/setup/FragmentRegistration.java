/*
 * Collects product registration details (first name, last name, email, mailing-list choice and
 * purchase location) and writes each edit straight into the ProductRegistration held by the
 * RegistrationStep view model. Links, skip, back and the right toolbar option each send their own
 * action to the view model. Whether registration is available changes the screen. When it is not,
 * the toolbar shows a registration title with a close button, the title and skip link are hidden,
 * and a failed registration result sends the app back home. The fragment reports itself as
 * retained.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.LiveData;

import app.analytics.AnalyticsLogger;

import com.cyritro.ui.view.CallbackEditText;
import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.ProductRegistration;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.CustomEditText;

class FragmentRegistration extends FragmentSetup<RegistrationStep> {

    private void onPrivacyPolicyClicked(View view) {
        viewModel.enter(RegistrationStep.RegistrationAction.PrivacyPolicy);
    }

    private void onPurchaseLocationClicked(View view) {
        viewModel.enter(RegistrationStep.RegistrationAction.ChoosePurchaseLocation);
    }

    private void onSkipClicked(View view) {
        viewModel.enter(RegistrationStep.RegistrationAction.SkipRegisteringProduct);
    }

    private void onRegistrationStateChanged(Boolean success) {
        // Only an explicit false counts as failure; null and true do nothing.
        final boolean failed = success != null && !success;
        // Even after a failure, nothing happens while the registrar still reports it is
        // registering.
        if (failed && !viewModel.getRegistrar().isRegistering()) {
            NavigationController.getInstance().returnToHome();
        }
    }

    private void setupEmailField() {
        final CallbackEditText emailEditText = (CustomEditText) rootView.findViewById(R.id.emailEditText);
        AnalyticsLogger.trackViewShown(emailEditText);

        final ProductRegistration registration = viewModel.getRegistrar();
        // The stored value is shown before the listener is attached, so filling the field is not
        // reported back through it; later edits overwrite the registration's email on each change.
        emailEditText.setText(registration.getEmail());
        emailEditText.setOnTextChangedListener((value, isChange) -> registration.setEmail(value));
    }

    private void setupFirstNameField() {
        final CallbackEditText firstNameEditText = (CustomEditText) rootView.findViewById(R.id.firstNameEditText);
        AnalyticsLogger.trackViewShown(firstNameEditText);

        final ProductRegistration registration = viewModel.getRegistrar();
        firstNameEditText.setText(registration.getFirstName());
        // Same order as the email field: fill from the registrar first, then write every change
        // back.
        firstNameEditText.setOnTextChangedListener((value, isChange) -> registration.setFirstName(value));
    }

    private void setupMailingListSwitch() {
        final SwitchCompat joinMailingListSwitch = rootView.findViewById(R.id.joinMailingListSwitch);

        final ProductRegistration registration = viewModel.getRegistrar();
        // The switch starts from the stored choice and then writes every toggle back to the
        // registration.
        joinMailingListSwitch.setChecked(registration.isJoinMailingList());
        joinMailingListSwitch.setOnCheckedChangeListener((view, isChecked) -> registration.setJoinMailingList(isChecked));
    }

    private void setupLastNameField() {
        final CallbackEditText lastNameEditText = (CustomEditText) rootView.findViewById(R.id.lastNameEditText);
        AnalyticsLogger.trackViewShown(lastNameEditText);

        final ProductRegistration registration = viewModel.getRegistrar();
        lastNameEditText.setText(registration.getLastName());
        lastNameEditText.setOnTextChangedListener((value, isChange) -> registration.setLastName(value));
    }

    private void setupPrivacyLink() {
        final TextView termsTextView = rootView.findViewById(R.id.privacyPolicyTextView);
        termsTextView.setOnClickListener(this::onPrivacyPolicyClicked);
    }

    private void setupPurchaseLocation() {
        final RelativeLayout purchaseLocationRelativeLayout = rootView.findViewById(R.id.purchaseLocationRelativeLayout);
        AnalyticsLogger.trackViewShown(purchaseLocationRelativeLayout);

        final ProductRegistration registration = viewModel.getRegistrar();
        purchaseLocationRelativeLayout.setOnClickListener(this::onPurchaseLocationClicked);

        final TextView purchaseLocationTextView = rootView.findViewById(R.id.purchaseLocationTextView);
        // The emitted location value is not used; the label and color are read from the
        // registration each time the location text changes.
        viewModel.getLocationText().observe(this, location -> {
            purchaseLocationTextView.setText(registration.getPurchaseLocationLabel());
            // White marks a chosen purchase location and gray the unset label.
            final int locationColorRes = registration.hasPurchaseLocation() ? R.color.white : R.color.gray;
            purchaseLocationTextView.setTextColor(AppUtils.getAppColor(locationColorRes));
        });
    }

    private void setupSkipButton() {
        final TextView skipRegisteringProductTextView = rootView.findViewById(R.id.skipRegisteringProductTextView);
        boolean skipVisible = true;
        if (!viewModel.isRegistrationAvailable()) skipVisible = false;

        // When registration is unavailable the skip link is removed from the layout and gets no
        // click listener.
        if (!skipVisible) skipRegisteringProductTextView.setVisibility(View.GONE);
        else skipRegisteringProductTextView.setOnClickListener(this::onSkipClicked);
    }

    private void updateTitleVisibility() {
        final TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setVisibility(viewModel.isRegistrationAvailable() ? View.VISIBLE : View.GONE);
    }

    private void setupToolbar() {
        final boolean registrationAvailable = viewModel.isRegistrationAvailable();

        final Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
        // Available: empty title on the primary background with no close button; unavailable:
        // registration title on black with a close button. The back button is hidden either way.
        toolbar.setTitleTextView(registrationAvailable ? R.string.empty_string : R.string.product_registration);
        toolbar.setBackgroundColor(AppUtils.getAppColor(registrationAvailable ? R.color.primary_background : R.color.black));
        toolbar.setHasBackButton(false);
        toolbar.setHasCloseButton(!registrationAvailable);
    }

    private void observeRegistration() {
        // The registration result is only watched when registration is unavailable; otherwise
        // onRegistrationStateChanged is never called.
        if (!viewModel.isRegistrationAvailable()) {
            final LiveData<Boolean> registeredLive = viewModel.getProduct().getRegistrationResult();
            registeredLive.observe(this, this::onRegistrationStateChanged);
        }
    }

    public FragmentRegistration(RegistrationStep viewModel) {
        super();
        this.viewModel = viewModel;
    }

    @Override
    public void onRightOptionClicked() {
        // The right toolbar option starts registration; the field values are already in the
        // registrar because every edit was written through.
        viewModel.enter(RegistrationStep.RegistrationAction.RegisterYourProduct);
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(RegistrationStep.RegistrationAction.Back);
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_registration, null);

        observeRegistration();
        setupToolbar();
        updateTitleVisibility();
        setupFirstNameField();
        setupLastNameField();
        setupEmailField();
        setupMailingListSwitch();
        setupPrivacyLink();
        setupPurchaseLocation();
        setupSkipButton();

        return rootView;
    }

    @Override
    public boolean isRetained() {
        return true;
    }

}
