package app.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.colors.DeviceCategory;

import com.cyritro.ui.focusable.FocusableLinearLayout;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.device.Thermostat;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.thermostat.FragmentScheduleEdit;
import com.miraro.connected.utilities.AppUtils;

import java.util.List;

/**
 * Shows the time entries of one schedule for a device. Each entry shows the time, the action and the device name, and entries are separated by
 * vertical lines.
 */
public class ScheduleTimeEntriesView extends RelativeLayout
{
	/** Whether currently in 24-hour format or not */
	private final boolean		is24Hour							= AppUtils.is24HourFormat();

	/**
	 * Leaves the row empty until populateEntries is called.
	 */
	public ScheduleTimeEntriesView(Context context)
	{
		super(context);

		// Do what's needed to initialize or create the view
		inflateLayout();
	}

	private void inflateLayout()
	{
		inflate(getContext(), R.layout.view_schedule_time_entries, this);
	}




	/**
	 * Rebuilds the row from scratch: old children are removed, then one entry per applicable
	 * attribute is added. Calling it again replaces the entries and never appends. An empty
	 * attribute list leaves the row empty and keeps its previous click state, because click state
	 * is only set inside the loop.
	 */
	public void populateEntries(DeviceEntry deviceEntry, boolean isEnabled)
	{
		AbstractDevice device = deviceEntry.getDevice();
		ScheduleManager.Schedule schedule = deviceEntry.getTarget();

		// Which attributes appear depends on both the device and whether the entry is selected.
		List<ScheduleManager.ScheduleAttribute> applicableAttributes = schedule.getApplicableAttributes(device, deviceEntry.isSelected());

		// Get the linear layout holding the time entries
		FocusableLinearLayout linearLayout = (FocusableLinearLayout)findViewById(R.id.timeEntriesLinearLayout);
		linearLayout.removeAllViews();

		// Loop through the applicable attributes and add them to the linear layout
		for (int i = 0; i < applicableAttributes.size(); i++)
		{
			// Get the attribute to process
			ScheduleManager.ScheduleAttribute attribute = applicableAttributes.get(i);

			// Check if it is the first one, before doing anything. If it is not the first one, a vertical line needs to be added
			if (i != 0)
			{
				// Before the next portion, add a vertical line
				ScheduleVerticalLineView scheduleVerticalLineView = new ScheduleVerticalLineView(getContext(), 15);
				// A 15 dp line goes before every entry but the first, so n entries give n-1 lines.
				linearLayout.addView(scheduleVerticalLineView);
			}

			// Process the device differently, based on if it is a Thermostat or not
			if (device instanceof Thermostat)
			{
				// Inflate from layout
				View scheduleThermostatEntryView = inflate(getContext(), R.layout.view_schedules_thermostat_entry, null);

				// Get the time textview from the inflated layout
				TextView timeOfDayTextView = (TextView)scheduleThermostatEntryView.findViewById(R.id.timeOfDayTextView);
				// Set the time to be displayed
				timeOfDayTextView.setText(schedule.formatTime(false, is24Hour));

				// Set the visibility of the textview to be visible for the first time only, by checking the index of the attributes
				timeOfDayTextView.setVisibility(i == 0 ? View.VISIBLE : View.GONE);

				// Get the action textview from the inflated layout
				TextView actionTextView = (TextView)scheduleThermostatEntryView.findViewById(R.id.actionTextView);

				// Thermostat schedules only hold a target temperature
				ScheduleManager.ScheduleAttribute targetTemperatureAttribute = ScheduleManager.ScheduleAttribute.TargetTemperature;
				// The value read below is always the target temperature, whatever attribute is
				// being processed.
				AppUtils.emptyHandler(attribute == targetTemperatureAttribute);

				// Get the target temperature
				float targetTemperature = schedule.getFloat(targetTemperatureAttribute);

				// Set the text on the textview
				actionTextView.setText(device.getThermostatController().formatTemp(device.getThermostatController().roundToDisplay(targetTemperature)));

				// Set the name of the TextView
				TextView productTextView = (TextView)scheduleThermostatEntryView.findViewById(R.id.productTextView);
				// getValue() is null until the name LiveData holds a value, which leaves the text
				// empty.
				productTextView.setText(device.getCustomNameLiveData().getValue());

				// Get the ImageView for the circle, check if it is enabled, then set the circle ImageView background and text color to match
				// that state
				ImageView circleImageView = (ImageView)scheduleThermostatEntryView.findViewById(R.id.circleImageView);
				// Click state belongs to the whole row, not this entry. Each entry overwrites it,
				// but every entry gets the same isEnabled, so they agree.
				if (isEnabled)
				{
					timeOfDayTextView.setTextColor(AppUtils.getColor(getContext(), R.color.purple));
					circleImageView.setBackgroundResource(R.drawable.ring_purple_thick);

					// Show the edit schedule fragment for the device and schedule
					linearLayout.setOnClickListener((View v) -> {
						// Thermostat rows open the edit screen from the thermostat package.
						NavigationController.getInstance().showFragmentOverlap(FragmentScheduleEdit.newInstance(device, schedule));
					});

					// Make sure the linearlayout is both clickable and enabled
					linearLayout.setClickable(true);
					linearLayout.setEnabled(true);
				}
				else
				{
					timeOfDayTextView.setTextColor(AppUtils.getColor(getContext(), R.color.medium_dark_gray));
					circleImageView.setBackgroundResource(R.drawable.ring_gray_thick);

					// Make sure the click listener for the linear layout is removed
					linearLayout.setOnClickListener(null);

					// Make sure the linearlayout is both NOT clickable and NOT enabled
					linearLayout.setClickable(false);
					// Clearing the listener does not clear clickability, so both flags are reset.
					// Otherwise the row would still take presses.
					linearLayout.setEnabled(false);
				}

				// Add the view to the linear layout
				linearLayout.addView(scheduleThermostatEntryView);
			}
			else
			{
				// Inflate from layout
				View scheduleTimeEntryView = inflate(getContext(), R.layout.view_schedules_time_entry, null);

				// Get the time textview from the inflated layout
				TextView timeOfDayTextView = (TextView)scheduleTimeEntryView.findViewById(R.id.timeOfDayTextView);
				// Set the time to be displayed
				timeOfDayTextView.setText(schedule.formatTime(false, is24Hour));

				// Set the visibility of the textview to be visible for the first time only, by checking the index of the attributes
				timeOfDayTextView.setVisibility(i == 0 ? View.VISIBLE : View.GONE);

				// Get the View for the product type
				ViewProductType viewProductType = (ViewProductType)scheduleTimeEntryView.findViewById(R.id.viewProductType);

				// Get the TextView describing the scheduled state
				TextView productTypeTextView = (TextView)scheduleTimeEntryView.findViewById(R.id.productTypeTextView);

				// Set the product type on the custom view (a nightlight attribute shows the nightlight category)
				if (attribute == ScheduleManager.ScheduleAttribute.Nightlight) viewProductType.setProductCategory(DeviceCategory.NightLight);
				else viewProductType.setProductCategory(device.getProductType());

				// Only Brightness and FanSpeed carry integer values. Every other attribute is read
				// as on/off.
				if (attribute == ScheduleManager.ScheduleAttribute.Brightness)
				{
					// Get the brightness
					int brightness = schedule.getInteger(attribute);

					// Now set the state of the ViewProductType and the TextView
					viewProductType.setBrightness(brightness);
					// A brightness entry always shows the device as on, at the scheduled level.
					viewProductType.setOn(true);

					productTypeTextView.setText(getContext().getString(R.string.on) + " | " + AppUtils.formatPercent(brightness, 0));
				}
				else if (attribute == ScheduleManager.ScheduleAttribute.FanSpeed)
				{
					// Get the fan speed
					int fanSpeed = schedule.getInteger(attribute);

					// Now set the state of the ViewProductType and the TextView
					viewProductType.startFanRotation(fanSpeed);
					viewProductType.setOn(true);

					// Speed 1 gives "Low" and 2 gives "Med". Any other value, including 3, gives
					// "High".
					String fanSpeedText = fanSpeed == 1 ? "Low" : fanSpeed == 2 ? "Med" : "High";
					productTypeTextView.setText(getContext().getString(R.string.on) + " | " + fanSpeedText);
				}
				else
				{
					// Get the boolean value
					boolean isOn = schedule.getBoolean(attribute);

					// Now set the state of the ViewProductType and the TextView
					viewProductType.setOn(isOn);
					// A boolean attribute shows only the on or off text, with no level.
					productTypeTextView.setText(isOn ? getContext().getString(R.string.on) : getContext().getString(R.string.off));
				}

				// Set the name of the TextView
				TextView productTextView = (TextView)scheduleTimeEntryView.findViewById(R.id.productTextView);
				// As above, the name is empty while the LiveData has no value.
				productTextView.setText(device.getCustomNameLiveData().getValue());

				// Get the ImageView for the circle, check if it is enabled, then set the circle ImageView background and text color to match
				// that state
				ImageView circleImageView = (ImageView)scheduleTimeEntryView.findViewById(R.id.circleImageView);
				// Same row-wide click handling as in the thermostat branch.
				if (isEnabled)
				{
					timeOfDayTextView.setTextColor(AppUtils.getColor(getContext(), R.color.purple));
					circleImageView.setBackgroundResource(R.drawable.ring_purple_thick);

					// Show the edit schedule fragment for the device and schedule
					linearLayout.setOnClickListener((View v) -> {
						// Non-thermostat rows open the edit screen from the main package, not the
						// thermostat one.
						NavigationController.getInstance().showFragmentOverlap(com.miraro.connected.main.FragmentScheduleEdit.newInstance(device, schedule));
					});

					// Make sure the linearlayout is both clickable and enabled
					linearLayout.setClickable(true);
					linearLayout.setEnabled(true);
				}
				else
				{
					timeOfDayTextView.setTextColor(AppUtils.getColor(getContext(), R.color.medium_dark_gray));
					circleImageView.setBackgroundResource(R.drawable.ring_gray_thick);

					// Make sure the click listener for the linear layout is removed
					linearLayout.setOnClickListener(null);

					// Make sure the linearlayout is both NOT clickable and NOT enabled
					linearLayout.setClickable(false);
					// Reset both flags, because clearing the listener leaves the row clickable.
					linearLayout.setEnabled(false);
				}

				// Add the view to the linear layout
				linearLayout.addView(scheduleTimeEntryView);
			}
		}
	}



	/**
	 * Builds the row and fills it in one step.
	 */
	public ScheduleTimeEntriesView(Context context, DeviceEntry deviceEntry, boolean isEnabled)
	{
		super(context);
		inflateLayout();

		populateEntries(deviceEntry, isEnabled);
	}
}
