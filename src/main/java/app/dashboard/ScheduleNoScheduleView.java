package app.dashboard;

import android.content.Context;
import android.widget.RelativeLayout;

import com.miraro.connected.R;

/**
 * A view to tell the user that no schedule has been set.
 */
public class ScheduleNoScheduleView extends RelativeLayout
{
	public ScheduleNoScheduleView(Context context)
	{
		super(context);

		// Do what's needed to initialize or create the view
		inflateLayout();
	}

	/**
	 * Attaches the layout as children of this view, so findViewById on this view reaches them.
	 */
	private void inflateLayout()
	{
		inflate(getContext(), R.layout.view_schedule_no_schedule, this);
	}
}
