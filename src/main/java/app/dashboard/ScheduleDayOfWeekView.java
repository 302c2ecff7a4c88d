package app.dashboard;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.device.ScheduleManager;

/**
 * An inner View that shows the name of a day of the week.
 */
public class ScheduleDayOfWeekView extends RelativeLayout
{
	/**
	 * The day text keeps the layout's default until setDayOfWeek is called.
	 */
	public ScheduleDayOfWeekView(Context context)
	{
		super(context);
		inflateLayout();
	}

	private void inflateLayout()
	{
		inflate(getContext(), R.layout.view_schedule_day_of_week, this);
	}




	/**
	 * Works only after inflation, since the text view comes from the inflated layout. A null day
	 * throws.
	 */
	public void setDayOfWeek(ScheduleManager.Day day)
	{
		TextView dayOfWeekTextView = (TextView)findViewById(R.id.dayOfWeekTextView);
		dayOfWeekTextView.setText(day.getFullName());
	}



	public ScheduleDayOfWeekView(Context context, ScheduleManager.Day dayOfWeek)
	{
		super(context);
		inflateLayout();

		// Populate with the given day of the week
		setDayOfWeek(dayOfWeek);
	}
}
