/*
 * Asks the user to grant location permission. The constructor inflates the layout, binds both
 * buttons and shows at once. OK asks PermissionHelper for the version-dependent location request,
 * and the dialog stays open until a LOCATION_PERMISSION_CHANGED event finds the permission
 * granted. Cancel shows a toast and dismisses after a delay.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.main.PermissionHelper;
import com.miraro.connected.utilities.ToastUtils;

public class LocationPermissionDialog extends BaseDialog {

    public LocationPermissionDialog(Context context) {
        super(context);
        initView();
        show();
    }

    @Override
    public boolean accept(Event2 event) {
        // Other events, and permission changes that leave it denied, keep the dialog open.
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case LOCATION_PERMISSION_CHANGED: {
                    if (PermissionHelper.getInstance().isLocationGranted()) {
                        dismiss();
                    }
                    break;
                }
            }
        }
        return false;
    }

    private void bindOkButton() {
        TextView okTextView = findViewById(R.id.okTextView);
        // OK does not dismiss; closing depends on the permission event above.
        okTextView.setOnClickListener(view -> PermissionHelper.getInstance().requestLocationPermissionForVersion());
    }

    private void bindCancelButton() {
        TextView cancelTextView = findViewById(R.id.cancelTextView);
        cancelTextView.setOnClickListener(this::onCancelClicked);
    }

    private void onCancelClicked(View view) {
        ToastUtils.showToastResource(R.string.location_permission_not_granted, Toast.LENGTH_SHORT);
        // The dismissed flag is set at once, while on API 21 and later the window closes 200 ms
        // later.
        dismissDelayed();
    }

    public void initView() {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_grant_location_permission, null));
        bindOkButton();
        bindCancelButton();
    }
}
