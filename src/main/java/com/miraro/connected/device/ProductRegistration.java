/*
 * Keeps the user's product-registration details, persists every change under the
 * REGISTRATION_SETTINGS preferences, and sends them together with a device's model and serial to a
 * cloud registration endpoint. A single lazily created instance loads the saved values and the
 * built-in purchase-location lists; fetchPurchaseLocations may later replace those lists from a
 * downloaded JSON file. register validates the fields, then posts a URL-encoded form built by
 * buildFormData. Through the request callback it clears the registering flag, hides the screen
 * dim, shows toasts, and reports the outcome to the device connection and the caller.
 */
package com.miraro.connected.device;

import android.net.Uri;
import android.widget.Toast;

import androidx.core.util.Pair;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;
import app.eventbus.EventBus;
import app.http.HttpGetRequest;
import app.http.HttpPostRequest;
import app.http.HttpRequest;

import com.miraro.connected.R;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConnectedPrefs;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.PreferenceEdit;
import com.miraro.connected.utilities.PreferenceStore;
import com.miraro.connected.utilities.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductRegistration {

    private static ProductRegistration instance;
    private String firstName, lastName, email, purchaseLocation, otherPurchaseLocation;
    private boolean joinMailingList;
    /**
     * Maps the keys RETAILERS, INSTALLERS and BUILDERS to the purchase-location choices for each
     * category; the getters return these lists themselves.
     */
    private HashMap<String, List<String>> optionsByCategory;
    /**
     * True only between the start of a registration request and any one of its callbacks.
     */
    private boolean registering = false;

    private ProductRegistration() {
        registerSettingsListener();
    }

    /**
     * Builds a body of key=value pairs joined by &, with none before the first pair. Keys are
     * written as they are and only values go through Uri.encode, so a first name of "Ann Lee"
     * becomes first_name=Ann%20Lee. other_location is sent only when that field is not empty.
     */
    private String buildFormData(AbstractDevice device) {
        List<Pair<String, String>> parts = new ArrayList<>();
        parts.add(new Pair<>("first_name", getFirstName()));
        parts.add(new Pair<>("last_name", getLastName()));
        parts.add(new Pair<>("email", getEmail()));
        parts.add(new Pair<>("optin", getOptinValue()));
        parts.add(new Pair<>("product", device.getModel().getName()));
        parts.add(new Pair<>("serial", device.getConnection().getSerialNumber()));
        parts.add(new Pair<>("purchase_options", getPurchaseLocation()));
        if (hasOtherLocation()) {
            parts.add(new Pair<>("other_location", getOtherPurchaseLocation()));
        }
        StringBuilder data = new StringBuilder();
        boolean first = true;
        for (final Pair<String, String> part : parts) {
            if (first) {
                first = false;
            } else {
                data.append("&");
            }
            data.append(part.first)
                    .append("=")
                    .append(Uri.encode(part.second));
        }
        return data.toString();
    }

    /**
     * Creates the single instance on the first call; the constructor registers loadSettings with
     * the preference store.
     */
    public static ProductRegistration getInstance() {
        if (instance == null) {
            instance = new ProductRegistration();
        }
        return instance;
    }

    private String getOptinValue() {
        return joinMailingList ? "1" : "0";
    }

    private boolean hasOtherLocation() {
        // Relies on loadSettings or the setter having given the field a value; the empty string
        // means no other location was entered.
        return !otherPurchaseLocation.equals("");
    }

    private boolean hasMissingFields() {
        return firstName.equals("") || lastName.equals("") || email.equals("");
    }

    /**
     * Each preference falls back to an empty string or false, which the has... checks treat as not
     * set. The option lists are rebuilt from app strings each time this runs, which drops any
     * downloaded lists. The default lists are fixed-size (Arrays.asList) or immutable
     * (singletonList).
     */
    private PreferenceEdit.EditResult loadSettings(final ConnectedPrefs prefs) {
        firstName = prefs.getString("FIRST_NAME", "");
        lastName = prefs.getString("LAST_NAME", "");
        email = prefs.getString("EMAIL", "");
        joinMailingList = prefs.getBoolean("JOIN_MAILING_LIST", false);
        purchaseLocation = prefs.getString("PURCHASE_LOCATION_v2", "");
        otherPurchaseLocation = prefs.getString("OTHER_PURCHASE_LOCATION", "");

        optionsByCategory = new HashMap<>();
        optionsByCategory.put("RETAILERS", Arrays.asList(AppUtils.getAppString(R.string.apple),
                AppUtils.getAppString(R.string.best_buy), AppUtils.getAppString(R.string.lowes), AppUtils.getAppString(R.string.idevices)));
        optionsByCategory.put("INSTALLERS", Collections.singletonList(AppUtils.getAppString(R.string.avid)));
        optionsByCategory.put("BUILDERS", Collections.singletonList(AppUtils.getAppString(R.string.meritage_homes)));

        return PreferenceEdit.EditResult.Abort;
    }

    private void registerSettingsListener() {
        PreferenceStore.edit("REGISTRATION_SETTINGS", prefs -> loadSettings(prefs));
    }

    public void setLastName(String lastName) {
        // Names and the email are trimmed before they are stored, so a value of only whitespace
        // counts as missing in hasMissingFields.
        this.lastName = lastName.trim();
        PreferenceStore.putString("REGISTRATION_SETTINGS", "LAST_NAME", this.lastName);
    }

    public void setOtherPurchaseLocation(final String otherPurchaseLocation) {
        this.otherPurchaseLocation = otherPurchaseLocation;
        PreferenceStore.putString("REGISTRATION_SETTINGS", "OTHER_PURCHASE_LOCATION", otherPurchaseLocation);
        // Both location setters post PURCHASE_LOCATION_CHANGED after storing the value; the name,
        // email and mailing-list setters post nothing.
        EventBus.getInstance().postKey(DeviceEvent.PURCHASE_LOCATION_CHANGED);
    }

    public void setPurchaseLocation(String purchaseLocation) {
        this.purchaseLocation = purchaseLocation;
        PreferenceStore.putString("REGISTRATION_SETTINGS", "PURCHASE_LOCATION_v2", purchaseLocation);
        EventBus.getInstance().postKey(DeviceEvent.PURCHASE_LOCATION_CHANGED);
    }

    /**
     * Validation comes first and ends the call with a toast: missing fields are checked first,
     * then an invalid email. In either case nothing is sent and the callback is not called.
     */
    public void register(final AbstractDevice device, final HttpRequest.HttpRequestCallback callback) {
        String firstNameLabel = AppUtils.getAppString(R.string.first_name);
        String lastNameLabel = AppUtils.getAppString(R.string.last_name);
        String emailLabel = AppUtils.getAppString(R.string.email);
        if (hasMissingFields()) {
            String message = AppUtils.getAppString(R.string.following_fields_are_required) + " ";
            if (getFirstName().equals("")) {
                message = message + firstNameLabel + ", ";
            }
            if (getLastName().equals("")) {
                message = message + lastNameLabel + ", ";
            }
            if (getEmail().equals("")) {
                message = message + emailLabel + ", ";
            }
            // Each missing label adds ", " and the last separator is cut off here. With last name
            // and email empty, the toast reads the required-fields text followed by those two
            // labels separated by a comma.
            if (message.endsWith(", ")) {
                message = message.substring(0, message.length() - 2);
            }
            ToastUtils.showToast(message, Toast.LENGTH_LONG);
        } else if (!AppUtils.isValidEmail(getEmail())) {
            ToastUtils.showToast(AppUtils.getFormattedString(R.string.invalid_email_message, getEmail()), Toast.LENGTH_LONG);
        } else {
            // Set before the request is queued and cleared in each of the three callbacks, so
            // isRegistering reports true while a request is pending.
            registering = true;
            AppUtils.hideKeyboard();
            // Each result callback below hides the dim again.
            NavigationController.getInstance().showDim();
            ToastUtils.showToastResource(R.string.registering_product, Toast.LENGTH_LONG);
            // The base address comes from the cloud.base.url system property, with a built-in
            // default when that property is unset.
            new HttpPostRequest(System.getProperty("cloud.base.url", "https://vendor.example") + "/app/registration/registerUser.php", buildFormData(device), new HttpRequest.HttpRequestCallback() {
                @Override
                public void onResult(String message) {
                    registering = false;
                    NavigationController.getInstance().hideDim();
                    ToastUtils.showToastResource(R.string.product_registered_successfully, Toast.LENGTH_SHORT);
                    // On a result, the connection is told that registration succeeded before the
                    // caller's own onResult runs.
                    device.getConnection().setRegistrationNeeded(true);
                    device.getConnection().postRegistrationResult(true);
                    callback.onResult(message);
                }

                @Override
                public void onSuccess() {
                    // onSuccess only clears the state and forwards the call; it shows no toast and
                    // posts no result to the connection.
                    registering = false;
                    NavigationController.getInstance().hideDim();
                    callback.onSuccess();
                }

                @Override
                public void onError(Exception e) {
                    registering = false;
                    NavigationController.getInstance().hideDim();
                    // The toast text is the send-failed string filled with the display code of
                    // ErrorCode.ProductRegistration_SendFailed, and the same code is logged to
                    // analytics.
                    String message = AppUtils.getFormattedString(R.string.EC__ProductRegistration_SendFailed, ErrorCode.ProductRegistration_SendFailed.getDisplayCode());
                    AnalyticsLogger.logDeviceTypeFailure(ErrorCode.ProductRegistration_SendFailed, null);
                    ToastUtils.showToast(message, Toast.LENGTH_SHORT);
                    device.getConnection().postRegistrationResult(false);
                    callback.onError(e);
                }
            }).enqueue();
        }
    }

    public void fetchPurchaseLocations() {
        // Only onResult is overridden here. A JSON error is caught and logged; lists already
        // replaced at that point stay replaced, while the rest keep their previous contents.
        new HttpGetRequest(System.getProperty("cloud.base.url", "https://vendor.example") + "/app/registration/data/ProductRetailerOptions.json", new HttpRequest.HttpRequestCallback() {
            @Override
            public void onResult(String message) {
                try {
                    final JSONObject json = new JSONObject(message);

                    final JSONArray jsonRetailers = json.getJSONArray("retailers");
                    List<String> retailers = new ArrayList<>();
                    for (int i = 0; i < jsonRetailers.length(); i++) {
                        final Object retailer = jsonRetailers.get(i);
                        // Each element is stored through toString, so non-string entries such as
                        // numbers become their text form.
                        retailers.add(retailer.toString());
                    }
                    optionsByCategory.put("RETAILERS", retailers);

                    final JSONArray jsonInstallers = json.getJSONArray("installers");
                    List<String> installers = new ArrayList<>();
                    for (int i = 0; i < jsonInstallers.length(); i++) {
                        final Object installer = jsonInstallers.get(i);
                        installers.add(installer.toString());
                    }
                    optionsByCategory.put("INSTALLERS", installers);

                    final JSONArray jsonBuilders = json.getJSONArray("builders");
                    List<String> builders = new ArrayList<>();
                    for (int i = 0; i < jsonBuilders.length(); i++) {
                        final Object builder = jsonBuilders.get(i);
                        builders.add(builder.toString());
                    }
                    optionsByCategory.put("BUILDERS", builders);
                    Logger.log("Purchase locations downloaded successfully.");

                } catch (JSONException e) {
                    Logger.log("Purchase locations download failed.");
                }
            }
        }).enqueue();
    }

    public List<String> getBuilders() {
        return optionsByCategory.get("BUILDERS");
    }

    public String getEmail() {
        return this.email;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public List<String> getInstallers() {
        return optionsByCategory.get("INSTALLERS");
    }

    public boolean isJoinMailingList() {
        return this.joinMailingList;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getOtherPurchaseLocation() {
        return this.otherPurchaseLocation;
    }

    public String getPurchaseLocation() {
        return this.purchaseLocation;
    }

    public String getPurchaseLocationLabel() {
        // The checks run in this order. With no purchase location, the prompt text is returned
        // even if an other location is set; otherwise a non-empty other location is returned in
        // place of the chosen option.
        if (!hasPurchaseLocation()) {
            return AppUtils.getAppString(R.string.select_a_purchase_location);
        } else if (hasOtherLocation()) {
            return getOtherPurchaseLocation();
        } else {
            return getPurchaseLocation();
        }
    }

    public List<String> getRetailers() {
        return optionsByCategory.get("RETAILERS");
    }

    public boolean hasPurchaseLocation() {
        return !purchaseLocation.equals("");
    }

    public boolean isRegistering() {
        return registering;
    }

    public void setEmail(String email) {
        this.email = email.trim();
        PreferenceStore.putString("REGISTRATION_SETTINGS", "EMAIL", this.email);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName.trim();
        PreferenceStore.putString("REGISTRATION_SETTINGS", "FIRST_NAME", this.firstName);
    }

    public void setJoinMailingList(boolean joinMailingList) {
        this.joinMailingList = joinMailingList;
        PreferenceStore.putBoolean("REGISTRATION_SETTINGS", "JOIN_MAILING_LIST", joinMailingList);
    }
}
