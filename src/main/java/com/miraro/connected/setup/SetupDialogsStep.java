/*
 * Walks the user through the setup prerequisites one dialog at a time, in this order: location
 * permission, location services, Bluetooth permission, Bluetooth turned on, Wi-Fi connection, and
 * a notice when WifiFrequencyStep.isFiveGhzWifi reports true. showNextDialog creates the dialog
 * for the first unmet condition and records it in activeDialog. On dismissal, a handler re-checks
 * that condition. It reports DialogFinished to go to the next check, or forward when none remain,
 * or DialogCancelled to move backward. The frequency notice instead moves forward directly.
 */
package com.miraro.connected.setup;

import android.content.Context;
import android.content.DialogInterface;

import app.dialog.BaseDialog;
import app.dialog.BluetoothPermissionDialog;
import app.dialog.ConfirmDialog;
import app.dialog.LocationPermissionDialog;
import app.dialog.LocationServicesDialog;
import app.dialog.OneButtonDialog;
import app.dialog.TurnOnBluetoothDialog;
import app.dialog.TurnOnWifiDialog;

import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.PermissionHelper;
import com.miraro.connected.utilities.NetworkMonitor;

public class SetupDialogsStep extends SetupFlow.SetupState<SetupDialogsStep.DialogResult>
{

    public enum DialogResult
    {
        DialogFinished,
        DialogCancelled;
    }


    /**
     * The dialog currently recorded; a cancel result is acted on only if its data is this same
     * object, so results from a replaced dialog are ignored.
     */
    private BaseDialog activeDialog = null;


    public SetupDialogsStep(SetupFlow setupFlow)
    {
        super(setupFlow, new StateFlags(false, true, false, true));
    }


    private void onLocationDismissed(DialogInterface dialog)
    {
        // A dismissal with the permission still missing counts as a cancel; once it is granted,
        // the sequence continues.
        if (!PermissionHelper.getInstance().isLocationGranted())
        {
            enterWith(DialogResult.DialogCancelled, dialog);
        }
        else
        {
            enter(DialogResult.DialogFinished);
        }
    }


    private void onLocationServicesDismissed(DialogInterface dialog)
    {
        if (!PermissionHelper.getInstance().isLocationServiceEnabled())
        {
            enterWith(DialogResult.DialogCancelled, dialog);
        }
        else
        {
            enter(DialogResult.DialogFinished);
        }
    }


    private void onBluetoothPermissionDismissed(DialogInterface dialog)
    {
        if (!PermissionHelper.getInstance().isBluetoothGranted())
        {
            enterWith(DialogResult.DialogCancelled, dialog);
        }
        else
        {
            enter(DialogResult.DialogFinished);
        }
    }


    private void onBluetoothDismissed(Context context, BaseDialog createdDialog, DialogInterface dialog)
    {
        // The created dialog, not the DialogInterface, goes with the cancel so it can match
        // activeDialog.
        if (BleManager.get(context).is(BleManagerState.OFF))
        {
            enterWith(DialogResult.DialogCancelled, createdDialog);
        }
        else
        {
            enter(DialogResult.DialogFinished);
        }
    }


    private void onTurnOnBluetoothConfirmed(Context context, boolean[] result)
    {
        // Example: if the prompt is confirmed before its own dismissal reports, activeDialog is
        // already the TurnOnBluetoothDialog, so the prompt's cancel no longer matches and is
        // ignored.
        activeDialog = null;
        BaseDialog newDialog = new TurnOnBluetoothDialog(context, null);
        newDialog.setOnDismissListener(dialog -> onBluetoothDismissed(context, newDialog, dialog));
        activeDialog = newDialog;
    }


    private void onBluetoothPromptDismissed(BaseDialog createdDialog, DialogInterface dialog)
    {
        // Dismissing the prompt always reports a cancel; whether it moves back depends on
        // activeDialog still being this prompt.
        enterWith(DialogResult.DialogCancelled, createdDialog);
    }


    private void onWifiDismissed(Context context, BaseDialog createdDialog, DialogInterface dialog)
    {
        if (!NetworkMonitor.getInstance(context).isOnWifi())
        {
            enterWith(DialogResult.DialogCancelled, createdDialog);
        }
        else
        {
            enter(DialogResult.DialogFinished);
        }
    }


    private void advanceForward()
    {
        owner.requestMove(SetupFlow.Direction.Forward);
    }


    private void onFrequencyDismissed(DialogInterface dialog)
    {
        // Dismissal moves forward without re-checking anything.
        owner.execIfCurrent(SetupDialogsStep.this, () -> advanceForward());
    }


    private boolean showNextDialog()
    {
        Context context = ActivityMain.getCurrentContext();

        // The checks run in a fixed order and only the first unmet one gets a dialog; the result
        // says whether a dialog was created.
        if (!PermissionHelper.getInstance().isLocationGranted())
        {
            BaseDialog dialog = new LocationPermissionDialog(context);
            dialog.setOnDismissListener(diag -> onLocationDismissed(diag));
            this.activeDialog = dialog;
            return true;
        }

        if (!PermissionHelper.getInstance().isLocationServiceEnabled())
        {
            BaseDialog dialog = new LocationServicesDialog(context);
            dialog.setOnDismissListener(diag -> onLocationServicesDismissed(diag));
            this.activeDialog = dialog;
            return true;
        }

        if (!PermissionHelper.getInstance().isBluetoothGranted())
        {
            BaseDialog dialog = new BluetoothPermissionDialog(context);
            dialog.setOnDismissListener(diag -> onBluetoothPermissionDismissed(diag));
            this.activeDialog = dialog;
            return true;
        }

        if (BleManager.get(context).is(BleManagerState.OFF))
        {
            BaseDialog dialog = new ConfirmDialog(
                    context,
                    R.string.turn_on_bluetooth_title,
                    R.string.turn_on_bluetooth_message,
                    result -> onTurnOnBluetoothConfirmed(context, result)
            );
            dialog.setOnDismissListener(diag -> onBluetoothPromptDismissed(dialog, diag));
            this.activeDialog = dialog;
            return true;
        }

        if (!NetworkMonitor.getInstance(context).isOnWifi())
        {
            BaseDialog dialog = new TurnOnWifiDialog(context);
            dialog.setOnDismissListener(diag -> onWifiDismissed(context, dialog, diag));
            this.activeDialog = dialog;
            return true;
        }

        // This check comes last, so it is reached only once a Wi-Fi connection exists.
        if (WifiFrequencyStep.isFiveGhzWifi())
        {
            BaseDialog dialog = new OneButtonDialog(context,
                                                    R.string.wifi_frequency_title,
                                                    R.string.wifi_frequency_message,
                                                    null
            );
            dialog.setOnDismissListener(diag -> onFrequencyDismissed(diag));
            activeDialog = dialog;
            return true;
        }
        return false;
    }


    @Override
    protected void handleState(DialogResult action, Object actionData, Object src)
    {
        switch (action)
        {
            case DialogFinished:
                // Cleared before the next check, so showNextDialog starts with no dialog recorded.
                activeDialog = null;
                if (!showNextDialog())
                {
                    owner.requestMove(SetupFlow.Direction.Forward);
                }
                break;

            case DialogCancelled:
                if (activeDialog == actionData)
                {
                    owner.requestMove(SetupFlow.Direction.Backward);
                }
                break;
        }
    }


    @Override
    void onStart()
    {
    }


    @Override
    boolean handleEnterState()
    {
        activeDialog = null;
        // Returns false when every condition is already met, so no dialog is created.
        return (showNextDialog());
    }


    @Override
    void onCleanup()
    {
        // Dismisses any dialog still recorded, so none outlives the step.
        if (activeDialog != null)
        {
            activeDialog.dismiss();
        }
        activeDialog = null;
    }
}
