/*
 * Shows the schedule-removing message through ScheduleWriteDialog for the given device, passing
 * the result listener on unchanged.
 */
package app.dialog;

import android.content.Context;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.utilities.AppUtils;

public class ScheduleRemovingDialog extends ScheduleWriteDialog
{
	public ScheduleRemovingDialog(Context context, AbstractDevice device, ScheduleResultListener listener)
	{
		super(context, device, AppUtils.getAppString(R.string.schedule_removing), listener);
	}
}
