/*
 * Binds one notification to a recycled list row. It shows the device name and picture, then, by
 * notification type, either a firmware progress control with a status line or a details link that
 * opens the service reminder or filter screen. Because rows are reused, setNotification resets
 * click listeners and visibility on every bind instead of relying on the view's earlier state.
 * Tapping the progress control while an update is available starts the device's over-the-air
 * update and shows the downloading text until a later bind refreshes it.
 */
package com.miraro.connected.dashboard.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import app.colors.FirmwareUpdateState;

import com.cyritro.ui.focusable.FocusableTextView;
import com.cyritro.ui.view.RoundedImageView2;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.thermostat.FragmentFilter;
import com.miraro.connected.thermostat.FragmentServiceReminder;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.FirmwareProgressView;

public class NotificationRowView extends RelativeLayout {

    private Context context;
    private RoundedImageView2 thumbnail;
    private FirmwareProgressView firmwareProgress;
    private FocusableTextView name, firmwareStatus, details;

    public NotificationRowView(Context context) {
        super(context);
        inflate(context, R.layout.view_notification_row, this);
        this.context = context;
        firmwareProgress = findViewById(R.id.firmwareProgressView);
        thumbnail = findViewById(R.id.thumbnailImageView);
        name = findViewById(R.id.nameTextView);
        firmwareStatus = findViewById(R.id.firmwareStatusTextView);
        details = findViewById(R.id.detailsTextView);
    }

    private void onDownloadClicked(AbstractDevice device, View v) {
        // The listener is removed first so further taps cannot start the update a second time.
        firmwareProgress.setOnClickListener(null);
        firmwareStatus.setText(AppUtils.getAppString(R.string.downloading_update));
        device.getConnection().startOtaUpdate(getResources().getAssets());
    }

    public void setNotification(FragmentDashboardNotification.NotificationItem notificationItem) {
        AbstractDevice device = notificationItem.getDevice();
        FragmentDashboardNotification.NotificationItem.NotificationType type = notificationItem.getType();

        // Set on every bind so a reused row opens the screen for its current device; for FIRMWARE
        // rows the click does nothing, and the details view is hidden anyway.
        details.setOnClickListener(v -> {
            switch (type) {
                case HEAT_PUMP:
                    NavigationController.getInstance().showFragmentOverlap(FragmentServiceReminder.newInstance(device));
                    break;
                case CHANGE_FILTER:
                    NavigationController.getInstance().showFragmentOverlap(FragmentFilter.newInstance(device));
                    break;
            }
        });

        String nameStr = device.getCustomNameLiveData().getValue();
        name.setText(nameStr);

        Bitmap image = device.getRectangleImageLiveData().getValue();
        thumbnail.setImageBitmap(image);

        // Read for every type, though only FIRMWARE rows show the progress control.
        float progressRatio = (float) device.getConnection().getOtaProgress();
        firmwareProgress.setProgressRatio(progressRatio);
        // Cleared on every bind and reattached below only when an update is available.
        firmwareProgress.setOnClickListener(null);

        switch (type) {
            case FIRMWARE:
                firmwareProgress.setVisibility(VISIBLE);
                details.setVisibility(GONE);

                FirmwareUpdateState state = device.getConnection().getFirmwareStatus();
                switch (state) {
                    case Downloading:
                        String downloadingText = AppUtils.getAppString(R.string.downloading_update);
                        // With a ratio of 0.375 the number formats as 38, since %.0f rounds 37.5
                        // half up; the result is the downloading text followed by " 38%", with the
                        // percent sign appended outside the format string.
                        String descr = String.format("%s %.0f", downloadingText, progressRatio * 100) + "%";
                        firmwareStatus.setText(descr);
                        firmwareStatus.setTextColor(AppUtils.getAppColor(R.color.gray));
                        break;
                    case UpdateAvailable:
                        firmwareStatus.setText(AppUtils.getAppString(R.string.update_available));
                        firmwareStatus.setTextColor(AppUtils.getAppColor(R.color.gray));
                        // Only this state makes the control tappable, and onDownloadClicked
                        // removes the listener again.
                        firmwareProgress.setOnClickListener(v -> onDownloadClicked(device, v));
                        break;
                    case Installing:
                        firmwareStatus.setText(AppUtils.getAppString(R.string.installing_update));
                        firmwareStatus.setTextColor(AppUtils.getAppColor(R.color.medium_dark_gray));
                        break;
                    // Any other state clears the status text the reused row last showed.
                    default:
                        firmwareStatus.setText("");
                        break;
                }
                break;
            // The progress control is hidden here, and the status line carries the alert title
            // instead of firmware text.
            case HEAT_PUMP:
                firmwareProgress.setVisibility(GONE);
                details.setVisibility(VISIBLE);
                firmwareStatus.setText(context.getString(R.string.heat_pump_alert_title));
                break;
            case CHANGE_FILTER:
                firmwareProgress.setVisibility(GONE);
                details.setVisibility(VISIBLE);
                firmwareStatus.setText(context.getString(R.string.change_filter));
                break;
        }
    }
}
