package app.dashboard;

import android.content.Context;
import android.widget.RelativeLayout;

import com.miraro.connected.R;

/**
 * A View shown when the schedules list is empty.
 */
public class ScheduleEmptyView extends RelativeLayout
{
	/**
	 * Inflates the empty-list layout as children of this view.
	 */
	public ScheduleEmptyView(Context context)
	{
		super(context);
		inflate(context, R.layout.view_schedules_empty, this);
	}
}
