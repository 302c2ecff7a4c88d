/*
 * Prompts the user to connect to Wi-Fi. OK opens the system Wi-Fi picker from the current activity
 * with request code 9 and leaves the dialog open. Cancel shows a toast and dismisses after a
 * delay. The dialog closes itself when a WIFI_NETWORK_CHANGED or NETWORK_CHANGE event finds the
 * device on Wi-Fi.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.NetworkMonitor;
import com.miraro.connected.utilities.ToastUtils;

public class TurnOnWifiDialog extends BaseDialog {

    public TurnOnWifiDialog(Context context) {
        super(context);
        initView();
        show();
    }

    @Override
    public boolean accept(Event2 event) {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                // Both event kinds fall through to the same Wi-Fi check.
                case WIFI_NETWORK_CHANGED:
                case NETWORK_CHANGE: {
                    // A network change that is not Wi-Fi leaves the dialog open.
                    if (NetworkMonitor.getInstance(ActivityMain.getCurrentContext()).isOnWifi()) {
                        dismiss();
                    }
                    break;
                }
            }
        }
        return false;
    }

    private void setupOkButton() {
        TextView okTextView = findViewById(R.id.okTextView);
        okTextView.setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View view) {
        // This action string is the value of WifiManager.ACTION_PICK_WIFI_NETWORK.
        final Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
        Activity activity = ActivityMain.getCurrentActivity();
        // Started for a result with request code 9. The dialog is not dismissed here, so it is
        // still showing when the user returns.
        activity.startActivityForResult(intent, 9);
    }

    private void setupCancelButton() {
        TextView cancelTextView = findViewById(R.id.cancelTextView);
        cancelTextView.setOnClickListener(this::onCancelClicked);
    }

    private void onCancelClicked(View view) {
        ToastUtils.showToastResource(R.string.wifi_not_turned_on, Toast.LENGTH_SHORT);
        // The dismissed flag is set at once, while the window closes 200 ms later on API 21 and
        // later.
        dismissDelayed();
    }

    public void initView() {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_turn_on_wifi, null));
        setupOkButton();
        setupCancelButton();
    }
}
