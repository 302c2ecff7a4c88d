/*
 * Lets the user type a network name, pick a security type and enter a password, then hands a
 * WifiNetworkInfo and the password to ManualWifiEntryStep with the Next action. The spinner pushes
 * each selection into the step and shows or hides the password views; submit later reads the
 * security back from the step. The last submitted name and each name's password are kept in static
 * fields, so a new instance of the screen is pre-filled with the previous entry.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FragmentEnterWifiNetwork extends FragmentSetup<ManualWifiEntryStep> {

    /**
     * Static, so entries outlive any single screen and are shared by every instance in the
     * process. Keys are SSIDs as typed, and values are the passwords typed with them.
     */
    private static final HashMap<String, String> passwordsBySsid = new HashMap<>();
    /**
     * Empty until a first successful submit; while it is empty, setUpFields leaves the fields
     * blank.
     */
    private static String lastSsid = "";

    public static BaseScreen newInstance(ManualWifiEntryStep viewModel) {
        FragmentEnterWifiNetwork instance = new FragmentEnterWifiNetwork();
        instance.viewModel = viewModel;
        return instance;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_enter_wifi_network, null);
        setUpFields();
        setUpSecuritySpinner();
        return rootView;
    }

    @Override
    public void onRightOptionClicked() {
        submit();
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(ManualWifiEntryStep.WifiSecurityAction.Back);
        return true;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isRetained() {
        return true;
    }
    private void setUpSecuritySpinner() {

        Spinner spinner = rootView.findViewById(R.id.spinnerSecurityType);

        ArrayList<GoIPWifiSecurity> nonInvalid = new ArrayList<>(Arrays.asList(GoIPWifiSecurity.VALUES()));
        // INVALID is removed so it can never be chosen; remove(Object) drops only its first
        // occurrence.
        nonInvalid.remove(GoIPWifiSecurity.INVALID);

        ArrayAdapter<GoIPWifiSecurity> adapter = new ArrayAdapter<>(getScreenContext(), android.R.layout.simple_spinner_item, nonInvalid);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // WPA2_AES is preselected; getPosition finds its index in the filtered list.
        spinner.setSelection(adapter.getPosition(GoIPWifiSecurity.WPA2_AES));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                GoIPWifiSecurity security = (GoIPWifiSecurity) parent.getItemAtPosition(position);
                // A null item is ignored and leaves the step's security unchanged.
                if (security != null) {

                    FragmentEnterWifiNetwork.this.viewModel.setWifiSecurity(security);
                    updatePasswordVisibility(security);
                }
            }

            // With nothing selected, the step keeps its previous security value.
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });
    }

    private void setUpFields() {

        EditText nameEditText = (EditText) rootView.findViewById(R.id.wifiNetworkEditText);
        EditText passwordEditText = (EditText) rootView.findViewById(R.id.wifiPasswordEditText);
        CheckBox showPasswordBox = (CheckBox) rootView.findViewById(R.id.showPasswordCheckBox);

        // Restores the last submitted entry. passwordsBySsid always holds a value for lastSsid,
        // because submit stores both together.
        if (!lastSsid.isEmpty()) {
            nameEditText.setText(lastSsid);
            passwordEditText.setText(passwordsBySsid.get(lastSsid));
            showPasswordBox.setChecked(false);
        }

        passwordEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        // The box is unchecked on every creation, whether or not an entry was restored, so the
        // password always starts masked.
        showPasswordBox.setChecked(false);

        setPasswordVisible(false, passwordEditText);

        showPasswordBox.setOnCheckedChangeListener((buttonView, checked) -> onShowPasswordToggled(passwordEditText, buttonView, checked));
    }

    private void updatePasswordVisibility(GoIPWifiSecurity security) {

        TextView promptTextView = (TextView) rootView.findViewById(R.id.passwordEditTextLabel);
        EditText passwordEditText = (EditText) rootView.findViewById(R.id.wifiPasswordEditText);
        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.showPasswordCheckBox);

        // Only OPEN hides the password label, field and checkbox, and the five WPA types show
        // them. Any other value leaves their visibility as it was.
        switch (security) {

            case OPEN:
                promptTextView.setVisibility(View.GONE);
                passwordEditText.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                break;
            case WPA_TKIP:
            case WPA_AES:
            case WPA2_TKIP:
            case WPA2_AES:
            case WPA2_MIXED:
                promptTextView.setVisibility(View.VISIBLE);
                passwordEditText.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                break;
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Fires on the keyboard's Done action or a hardware Enter key. Returning true consumes the
        // event so the field does not handle it further.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submit();
            return true;
        }
        return false;
    }

    private void onShowPasswordToggled(EditText passwordField, CompoundButton buttonView, boolean checked) {
        setPasswordVisible(checked, passwordField);
    }

    private void setPasswordVisible(boolean visible, EditText passwordField) {
        if (visible) {
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Both branches place the cursor at the end of the text after swapping the
            // transformation method.
            passwordField.setSelection(passwordField.getText().toString().length());
        } else {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordField.setSelection(passwordField.getText().toString().length());
        }
    }

    private void submit() {
        EditText nameEditText = rootView.findViewById(R.id.wifiNetworkEditText);
        EditText passwordEditText = rootView.findViewById(R.id.wifiPasswordEditText);

        // The keyboard is hidden before validation, so it closes even when a toast rejects the
        // input.
        ViewUtils.hideKeyboard(getScreenContext(), passwordEditText);
        ViewUtils.hideKeyboard(getScreenContext(), nameEditText);

        final String name = nameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        // An empty name is rejected first; the password check runs only once a name is present.
        if (Strings.isEmpty(name)) {
            ToastUtils.showToast(AppUtils.getAppString(R.string.please_enter_wifi_network), Toast.LENGTH_LONG);
        } else {
            // A password is required for every security type except OPEN. The type is read from
            // the step, which the spinner listener updates.
            if (Strings.isEmpty(password) && viewModel.getWifiSecurity() != GoIPWifiSecurity.OPEN) {
                ToastUtils.showToastResource(R.string.please_enter_password, Toast.LENGTH_SHORT);
            } else {

                WifiNetworkInfo info = new WifiNetworkInfo(0L, name, viewModel.getWifiSecurity(), 0L, 0L);
                // The name and password are remembered before dispatch, even for OPEN, so
                // reopening the screen restores them.
                lastSsid = name;
                passwordsBySsid.put(name, password);

                // For OPEN the step receives an empty password whatever the hidden field holds,
                // while the stored password is still the typed text.
                String finalPassword = viewModel.getWifiSecurity() == GoIPWifiSecurity.OPEN ? "" : password;

                viewModel.dispatch(ManualWifiEntryStep.WifiSecurityAction.Next, info, finalPassword);
            }
        }
    }
}
