/*
 * Shows the password prompt for the network already selected in WifiPasswordStep and submits the
 * password with EnterPassword. The views are configured in onScreenResumed rather than createView,
 * so every resume rebuilds them from the step's current selection. Passwords are kept per SSID in
 * a static map that is written on every submit and used to pre-fill the field. Tapping the select
 * link sends ChooseWifiNetwork, and back or the left option sends Back.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.screen.BaseScreen;

import c.i.a.async.Strings;
import app.ui.util.ViewUtils;

import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Prompts the user to enter the password for secure networks, as well
 * as a connection to an open network for nets that don't require passwords.
 */

public class FragmentEnterWifiPassword extends FragmentSetup<WifiPasswordStep> {

    /**
     * Static, so remembered passwords are shared across instances for the life of the process.
     * Keys are SSIDs taken from getSsid.
     */
    private static final Map<String, String> passwordsBySsid = new HashMap<>();

    public static BaseScreen newInstance(WifiPasswordStep viewModel) {
        FragmentEnterWifiPassword instance = new FragmentEnterWifiPassword();
        instance.viewModel = viewModel;
        return instance;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_enter_wifi_password, null);
        return rootView;
    }

    @Override
    public void onScreenResumed() {

        // super runs first, then the views are refreshed from the selected network.
        super.onScreenResumed();

        setUpViews();
    }

    @Override
    public void onRightOptionClicked() {
        submitPassword();
    }

    @Override
    public void onLeftOptionClicked() {
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {

        viewModel.enter(WifiPasswordStep.WifiNetworkAction.Back);
        return true;
    }

    private void setUpViews() {

        // getSelectedNetwork must return a network here, because its SSID and security drive every
        // branch below.
        final WifiNetworkInfo network = viewModel.getSelectedNetwork();

        final boolean isOpen = network.getSecurity() == GoIPWifiSecurity.OPEN;

        SetupLayout setupLayout = (SetupLayout) rootView.findViewWithTag(SetupLayout.TAG);
        String titleText;

        TextView selectTextView = (TextView) ViewUtils.findView(R.id.selectWifiTextView, rootView);
        selectTextView.setOnClickListener((view) -> onSelectNetworkClicked(view));

        final EditText passwordEditText = (EditText) ViewUtils.findView(R.id.passwordEditText, rootView);
        final CheckBox showCheckBox = (CheckBox) ViewUtils.findView(R.id.showPasswordCheckBox, rootView);

        boolean havePassword = false;
        // Any stored value counts as having a password, including an empty string from an earlier
        // submit. For example, submitting an empty field stores an empty string; the next resume
        // fills it in and skips the focus request.
        String currentPassword = FragmentEnterWifiPassword.passwordsBySsid.get(network.getSsid());
        if (currentPassword != null) {

            passwordEditText.setText(currentPassword);
            havePassword = true;
        }

        // Open networks hide the field and checkbox and skip the editor and checkbox listeners.
        if (isOpen) {

            titleText = getFormattedString(R.string.connect_to_network, network.getSsid());
            ViewUtils.hide(passwordEditText);
            ViewUtils.hide(showCheckBox);

        } else {

            // Listeners are set again on every resume, and each call replaces the previous
            // listener.
            passwordEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

            if (havePassword) {

                // With a restored password the box is forced unchecked so the saved text stays
                // masked. Without one, the checkbox keeps its current state.
                showCheckBox.setChecked(false);
            }

            showCheckBox.setOnCheckedChangeListener((buttonView, checked) -> onShowPasswordToggled(passwordEditText, buttonView, checked));

            // Masking follows whatever state the checkbox has after the step above.
            setPasswordVisible(showCheckBox.isChecked(), passwordEditText);

            titleText = getFormattedString(R.string.enter_wifi_password, network.getSsid());
            ViewUtils.show(passwordEditText);
            ViewUtils.show(showCheckBox);

            if (!havePassword) {

                // Focus and the keyboard are requested only when no password was remembered.
                passwordEditText.requestFocus();
                AppUtils.showKeyboard(passwordEditText);
            }
        }

        // For both open and secured networks the title is a formatted string built with the SSID.
        setupLayout.setTitle(titleText, true);
    }

    private void onSelectNetworkClicked(View view) {
        viewModel.enter(WifiPasswordStep.WifiNetworkAction.ChooseWifiNetwork);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submitPassword();
            return true; // consume.
        }
        return false;
    }

    private void onShowPasswordToggled(EditText passwordField, CompoundButton buttonView, boolean checked) {
        setPasswordVisible(checked, passwordField);
    }

    private void setPasswordVisible(boolean visible, EditText passwordField) {
        if (visible) {
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordField.setSelection(passwordField.getText().toString().length());
        } else {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordField.setSelection(passwordField.getText().toString().length());
        }
    }

    private void submitPassword() {
        WifiNetworkInfo network = viewModel.getSelectedNetwork();
        EditText passwordEditText = (EditText) ViewUtils.findView(R.id.passwordEditText, rootView);

        ViewUtils.hideKeyboard(getScreenContext(), passwordEditText);

        final String password = passwordEditText.getText().toString();

        // The text is stored before validation, so even an empty or rejected entry replaces the
        // remembered password for this SSID.
        FragmentEnterWifiPassword.passwordsBySsid.put(network.getSsid(), password);

        // An empty password is rejected unless the network is OPEN. For OPEN, the field's text is
        // passed on as it is.
        if (Strings.isEmpty(password) && network.getSecurity() != GoIPWifiSecurity.OPEN) {
            ToastUtils.showToastResource(R.string.please_enter_password, Toast.LENGTH_SHORT);
        } else {

            viewModel.enterWith(WifiPasswordStep.WifiNetworkAction.EnterPassword, password);
        }
    }
}
