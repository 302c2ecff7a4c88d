/*
 * Builds the overflow menu for one device, with an edit row, a clear-schedules row and a debug row
 * that is always hidden. Clicking edit opens the product editor. Clicking clear schedules asks for
 * confirmation, then clears the device's schedule manager and shows a removing dialog whose result
 * is passed to onScheduleWriteResult. Device events for this device's connection refresh the
 * clear-schedules row. Both createView and accept read the device field, so instances must come
 * from newInstance.
 */
package com.miraro.connected.overflow_menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;
import app.dialog.OneButtonDialog;
import app.dialog.ScheduleRemovingDialog;
import app.dialog.TwoButtonDialog;
import app.eventbus.Event2;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentEditProduct;
import com.miraro.connected.utilities.AppUtils;

/**
 * This defines the overflow menu view for a device.
 */
public class OverflowMenuDevice extends OverflowMenu
{
    // ______________________________________________________________________________
    //  Variables
    // ______________________________________________________________________________

    private AbstractDevice device;

    // ______________________________________________________________________________
    //  Other Method
    // ______________________________________________________________________________

    private void onScheduleWriteResult(boolean success, ErrorCode errorCode)
    {
        if (success)
        {
            return;
        }
        // The generic write-failure text is built first and is replaced only when the code is the
        // too-many-entries case, so every other error code gets the generic message with its
        // display code.
        String errorText = AppUtils.getFormattedString(R.string.EC__ScheduleWriteFail, errorCode.getDisplayCode());
        // The failure is logged for every failed write, before the message is chosen.
        AnalyticsLogger.logDeviceTypeFailure(errorCode, device.getConnection());
        if (errorCode == ErrorCode.ScheduleWriteFail_TooManyEntries)
        {
            errorText = AppUtils.getFormattedString(R.string.EC__ScheduleTooManyEntries, errorCode.getDisplayCode());
        }
        // The title is fixed; only the message text changes with the error code.
        new OneButtonDialog(getContext(), R.string.schedule_write_failed_dialog_title, errorText, null);
    }

    private void onClearSchedulesConfirmed(View v)
    {
        // The schedule manager is cleared before the dialog is created with the device. The
        // dialog's callback passes its success flag and error code to onScheduleWriteResult, which
        // does nothing on success.
        device.getScheduleManager().clearSchedules();
        new ScheduleRemovingDialog(getContext(), device, (deviceSuccess, errorCode) ->
        {
            onScheduleWriteResult(deviceSuccess, errorCode);
        });

        AnalyticsLogger.logProductClosed(device.getConnection());
    }

    private void onClearSchedulesClicked(View v)
    {
        // The listener forwards the clicked view to onClearSchedulesConfirmed, so schedules are
        // cleared only after the user confirms in this dialog.
        new TwoButtonDialog(getContext(), R.string.delete_schedules_title, R.string.delete_schedules_message, v1 ->
        {
            onClearSchedulesConfirmed(v1);
        }, null);
        // The overlay is hidden right after the dialog is created, without waiting for the user's
        // choice, so the confirmation dialog outlives this menu.
        NavigationController.getInstance().hideOverlay();
    }

    private void onEditProductClicked(View v)
    {
        // The overlay holding this menu is hidden before the edit screen is shown.
        NavigationController.getInstance().hideOverlay();
        NavigationController.getInstance().showFragmentOverlap(FragmentEditProduct.newInstance(device));
    }

    private void updateClearSchedulesRow()
    {
        final RelativeLayout row = rootView.findViewById(R.id.clearSchedulesRelativeLayout);
        // Reachability is read again on each call, so the row appears or disappears as accept
        // reports state changes. Each call also replaces the row's click listener with an
        // equivalent one.
        row.setVisibility(device.getConnection().isReachable() ? View.VISIBLE : View.GONE);
        row.setOnClickListener(v ->
        {
            onClearSchedulesClicked(v);
        });
    }

    private void hideDebugRow()
    {
        RelativeLayout row = rootView.findViewById(R.id.debugCLIRelativeLayout);
        row.setVisibility(View.GONE);
    }

    private void setupEditRow()
    {
        final RelativeLayout row = rootView.findViewById(R.id.editProductRelativeLayout);
        row.setOnClickListener(v ->
        {
            onEditProductClicked(v);
        });
    }

    /**
     * Sets the device directly on the new instance; the device must be non-null, since the rows
     * and the event filter dereference it.
     */
    public static OverflowMenuDevice newInstance(AbstractDevice device)
    {
        OverflowMenuDevice menu = new OverflowMenuDevice();
        menu.device = device;
        return menu;
    }

    // ______________________________________________________________________________
    //  Event Handling
    // ______________________________________________________________________________

    @Override
    public boolean accept(Event2 event)
    {
        // Events that arrive while the fragment is detached are skipped before any rootView
        // lookup.
        if (isFragmentDetached())
        {
            return false;
        }
        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        ProductDevice eventConnection = (ProductDevice) event.getParamOfType(ProductDevice.class);
        // The connections are compared by reference. Events for other devices, and events carrying
        // no DeviceEvent, fall through to the return below.
        if (deviceEvent != null && eventConnection == device.getConnection())
        {
            switch (deviceEvent)
            {
                // Both cases share the same refresh of the clear-schedules row.
                case FOUND_SCHEDULING_RESTRICTED_PAIRING:
                case STATE_EVENT:
                    updateClearSchedulesRow();
                    break;

            }
        }
        // Returns false on every path, including after a refresh.
        return false;
    }

    // ______________________________________________________________________________
    //  Overridden Methods
    // ______________________________________________________________________________

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without a parent, and rootView must be set before the setup calls
        // below, because each one looks up its row in it.
        rootView = inflater.inflate(R.layout.overflow_menu_device, null);
        setupEditRow();
        updateClearSchedulesRow();
        hideDebugRow();
        return rootView;
    }
}
