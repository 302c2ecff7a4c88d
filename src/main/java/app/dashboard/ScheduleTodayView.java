package app.dashboard;

import android.content.Context;
import android.widget.RelativeLayout;

import com.miraro.connected.R;

/**
 * A view for the schedules of today.
 */
public class ScheduleTodayView extends RelativeLayout
{
	public ScheduleTodayView(Context context)
	{
		super(context);

		// Do what's needed to initialize or create the view
		inflateLayout();
	}

	/**
	 * Attaches the today layout as children of this view.
	 */
	private void inflateLayout()
	{
		inflate(getContext(), R.layout.view_schedule_today, this);
	}
}
