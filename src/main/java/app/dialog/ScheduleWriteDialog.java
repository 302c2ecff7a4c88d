/*
 * Progress dialog shown while a device writes its schedule. On the first window attach it checks
 * the schedule manager's entry limit and either fails at once or starts the write. Bus events then
 * decide the outcome: a matching SCHEDULE_WRITE_SUCCESS posts SCHEDULE_UPDATED and reports
 * success. A matching failure, or an update tick at least 15 s after construction, restores the
 * schedule backup and reports failure. The result listener runs from the dismiss listener, after
 * the dialog closes.
 */
package app.dialog;

import android.content.Context;

import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.colors.ErrorCode;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.utilities.AppUtils;

public class ScheduleWriteDialog extends ProgressDialog2 {

    /**
     * Taken at construction, so the timeout counts from when the dialog was built, not from when
     * the write started.
     */
    private final long startTime;
    private final AbstractDevice device;
    private final ScheduleResultListener listener;
    /**
     * Makes sure the limit check and the write happen only once, even if the window is attached
     * again.
     */
    private boolean attachHandled = false;

    public ScheduleWriteDialog(Context context, final AbstractDevice device, final ScheduleResultListener listener) {
        super(context, "", AppUtils.getAppString(R.string.writing_schedule), null);
        this.device = device;
        this.listener = listener;
        startTime = System.currentTimeMillis();
    }

    ScheduleWriteDialog(Context context, final AbstractDevice device, final String message, final ScheduleResultListener listener) {
        super(context, "", message, null);
        this.device = device;
        this.listener = listener;
        startTime = System.currentTimeMillis();
    }

    /**
     * The listener is called without a null check once dismiss completes, and it replaces any
     * earlier dismiss listener.
     */
    private void finishWithResult(final ScheduleResultListener listener, final boolean successful, final ErrorCode errorCode) {
        setOnDismissListener(dialog -> {
            listener.onResult(successful, errorCode);
        });
        dismiss();
    }

    @Override
    public boolean accept(Event2 event) {
        ErrorCode errorCode = null;
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case ON_UPDATE_EVENT: {
                    // give up when the write has not finished within 15 seconds
                    if (System.currentTimeMillis() - startTime >= 15000) {
                        errorCode = ErrorCode.ScheduleWriteFail_Timeout;
                    }
                    break;
                }
            }
        }

        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        ProductDevice paramDevice = (ProductDevice) event.getParamOfType(ProductDevice.class);
        // Device events count only when their ProductDevice parameter is the very same object as
        // this device's connection; events for other devices are ignored.
        if (deviceEvent != null && device.getConnection() == paramDevice) {
            switch (deviceEvent) {
                case SCHEDULE_WRITE_FAIL: {
                    errorCode = ErrorCode.ScheduleWriteFail_Unknown;
                    break;
                }
                case SCHEDULE_WRITE_SUCCESS: {
                    EventBus.getInstance().postWithArgs(DeviceEvent.SCHEDULE_UPDATED, device.getConnection());
                    // Success reports a null error code and does not restore the backup.
                    finishWithResult(listener, true, null);
                    break;
                }
            }
        }

        if (errorCode != null) {
            ScheduleManager scheduleManager = device.getScheduleManager();
            // Without a schedule manager the restore is skipped, but the failure is still
            // reported.
            if (scheduleManager != null) {
                scheduleManager.restoreBackup();
            }
            finishWithResult(listener, false, errorCode);
        }
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // super.onAttachedToWindow still runs on every attach; only the schedule work is skipped.
        if (attachHandled) {
            return;
        }
        attachHandled = true;

        ScheduleManager scheduler = device.getScheduleManager();
        // With no manager nothing is written, and the dialog closes only through accept, for
        // example on the timeout.
        if (scheduler == null) {
            return;
        }
        ErrorCode errorCode = scheduler.checkEntryLimit();
        if (errorCode != null) {
            // The backup is restored before the entry-limit error is reported.
            device.getScheduleManager().restoreBackup();
            finishWithResult(listener, false, errorCode);
        }
        else {
            scheduler.writeSchedule();
        }
    }

    public interface ScheduleResultListener {
        void onResult(boolean successful, ErrorCode errorCode);
    }
}
