/*
 * Asks the user to turn on location services and closes itself once they are on. OK opens the
 * system location settings and leaves the dialog up. Cancel shows a toast and closes after a
 * delay. accept checks the service state whenever a location services or location permission event
 * arrives, and dismisses only if the service is now enabled.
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

public class LocationServicesDialog extends BaseDialog
{
	private void onCancelClicked(View v)
	{
		ToastUtils.showToastResource(R.string.location_services_not_turned_on, Toast.LENGTH_SHORT);
		dismissDelayed();
	}




	private void setupCancelButton()
	{
		TextView cancelTextView = findViewById(R.id.cancelTextView);
		cancelTextView.setOnClickListener((View v) ->
			{
				onCancelClicked(v);
			});
	}




	private void setupOkButton()
	{
		TextView okTextView = findViewById(R.id.okTextView);
		okTextView.setOnClickListener((View v) ->
			{
				PermissionHelper.getInstance().openLocationSettings();
			});
	}




	@Override
	public boolean accept(Event2 input)
	{
		AppEvent appEvent = input.getEnumOfType(AppEvent.class);
		if (appEvent != null)
		{
			switch (appEvent)
			{
				case LOCATION_SERVICES_TURNED_ON:
				case LOCATION_PERMISSION_CHANGED:
					// Either event only prompts a check, so a permission change while location
					// stays off keeps the dialog open.
					if (PermissionHelper.getInstance().isLocationServiceEnabled())
					{
						dismiss();
					}
					break;
			}
		}
		return false;
	}




	public void initContent()
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_turn_on_location_services, null);

		setContentView(contentView);
		setupOkButton();
		setupCancelButton();
	}




	public LocationServicesDialog(Context context)
	{
		super(context);

		initContent();

		show();
	}
}
