package app.dashboard;

import android.content.Context;
import android.widget.RelativeLayout;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

/**
 * An inner View to put between the entries in a row. The height of the line can be set as well.
 */
public class ScheduleVerticalLineView extends RelativeLayout
{
	public ScheduleVerticalLineView(Context context)
	{
		super(context);
		inflateLayout();
	}

	private void inflateLayout()
	{
		inflate(getContext(), R.layout.view_schedule_vertical_line, this);
	}


	/**
	 * Converts the dp height to pixels for the screen density. It edits the inflated child's
	 * existing layout params in place. Called from the constructor before the first layout, so the
	 * new height applies without a requestLayout.
	 */
	private void setVerticalLineHeight(int heightInDP)
	{
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.verticalLineRelativeLayout);
		relativeLayout.getLayoutParams().height = AppUtils.dpToPixels(getContext(), heightInDP);
	}



	/**
	 * Line view with a given height, e.g. the 15 dp separators between schedule entries.
	 */
	public ScheduleVerticalLineView(Context context, int heightInDP)
	{
		super(context);
		inflateLayout();

		// Don't forget to set the height as well
		setVerticalLineHeight(heightInDP);
	}
}
