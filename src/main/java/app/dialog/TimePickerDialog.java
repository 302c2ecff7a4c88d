/*
 * Lets the user choose an hour and minute, plus AM or PM in 12-hour mode, and returns the choice
 * to a callback as an array of hour, minute and AM/PM index. The hour format is read once, when
 * the dialog is built. It decides the hour range, the initial hour and whether the AM/PM picker is
 * shown. initContent runs after the fields are set, because each setup method reads them.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyritro.ui.focusable.NumberPickerView;
import com.cyritro.ui.view.IDevNumberPicker;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class TimePickerDialog extends BaseDialog
{
	private final int			hour;
	private final int			minute;
	private final int			amPm;
	private final IntCallback   callback;

	/** Whether currently in 24-hour format or not */
	private final boolean		is24Hour							= AppUtils.is24HourFormat();




	private void setupHourPicker()
	{
		NumberPickerView hourNumberPicker = (IDevNumberPicker) findViewById(R.id.hourNumberPicker);
		// 24-hour mode uses hours 0 to 23 and 12-hour mode uses 1 to 12, matching the hour
		// converted in the constructor.
		if (is24Hour)
		{
			hourNumberPicker.setMinValue(0);
			hourNumberPicker.setMaxValue(23);
		}
		else
		{
			hourNumberPicker.setMinValue(1);
			hourNumberPicker.setMaxValue(12);
		}
		hourNumberPicker.setValue(hour);
	}




	private void setupMinutesPicker()
	{
		NumberPickerView minutesPicker = (IDevNumberPicker) findViewById(R.id.minutesNumberPicker);
		String[] values = new String[60];
		int i = 0;
		while (i < 60)
		{
			// The index is read before i++ runs, so entry 0 is "00" and entry 5 is "05".
			values[i] = String.format("%02d", i++);
		}
		minutesPicker.setMinValue(0);
		minutesPicker.setMaxValue(59);
		minutesPicker.setDisplayedValues(values);
		minutesPicker.setValue(minute);
	}




	private void setupOkButton()
	{
		final IDevNumberPicker hourNumberPicker = (IDevNumberPicker) findViewById(R.id.hourNumberPicker);
		final IDevNumberPicker minutesPicker = (IDevNumberPicker) findViewById(R.id.minutesNumberPicker);
        // The AM/PM picker is fetched even in 24-hour mode, where it is hidden and its value is
        // ignored.
        final IDevNumberPicker amPmPicker = (IDevNumberPicker) findViewById(R.id.amPmNumberPicker);

		TextView okTextView = findViewById(R.id.okTextView);
		okTextView.setOnClickListener((View v) ->
			{
				onOkClicked(hourNumberPicker, minutesPicker, amPmPicker, v);
			});
	}




	private void onCancelClicked(View v)
	{
		dismissDelayed();
	}




	private void onOkClicked(IDevNumberPicker hrPicker, IDevNumberPicker minutesPicker, IDevNumberPicker amPmPicker, View v)
	{
		if (callback != null)
		{
			int hour, min, amPm;
			hour = hrPicker.getValue();
			min = minutesPicker.getValue();
			// In 24-hour mode AM/PM comes from the hour: 9 gives 0 and 15 gives 1. Example: 15:30
			// produces {15, 30, 1}.
			amPm = is24Hour ? (hrPicker.getValue() < 12 ? 0 : 1) : amPmPicker.getValue();
			callback.onValue(new int[] { hour, min, amPm });
		}
		dismiss();
	}




	private void setupAmPmPicker()
	{
		IDevNumberPicker amPmPicker = (IDevNumberPicker) findViewById(R.id.amPmNumberPicker);
		String[] values = AppUtils.getStringArray(R.array.am_pm);
		amPmPicker.setMinValue(0);
		amPmPicker.setMaxValue(1);
		amPmPicker.setDisplayedValues(values);
		// Indices 0 and 1 pick the two labels from the am_pm array.
		amPmPicker.setValue(amPm);

		amPmPicker.setVisibility(is24Hour ? View.GONE : View.VISIBLE);
	}




	private void setupCancelButton()
	{
		TextView cancelTextView = findViewById(R.id.cancelTextView);
		cancelTextView.setOnClickListener((View v) ->
			{
				onCancelClicked(v);
			});
	}




	public void initContent()
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_time, null);

		setContentView(contentView);
		setupHourPicker();
		setupMinutesPicker();
		setupAmPmPicker();

		setupOkButton();
		setupCancelButton();
	}




	/**
	 * In 12-hour format, hours above 12 drop by 12, e.g. 15 becomes 3, and 0 becomes 12. Other
	 * hours are kept.
	 */
	public TimePickerDialog(Context context, int hour, int minute, int amPm, IntCallback callback)
	{
		// Field initializers such as is24Hour run when super returns, so the hour conversion below
		// can read it.
		super(context);

		// Make sure the hour is in the correct format
		this.hour = !is24Hour ? (hour + 11) % 12 + 1 : hour;
		this.minute = minute;
		this.amPm = amPm;
        this.callback = callback;

		initContent();

		showNoDelay();
	}
}
