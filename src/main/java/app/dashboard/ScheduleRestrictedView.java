package app.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentScheduleLockout;
import com.miraro.connected.main.NavigationController;

/**
 * A view to tell the user that scheduling is restricted.
 */
public class ScheduleRestrictedView extends RelativeLayout
{
	public ScheduleRestrictedView(Context context)
	{
		super(context);

		// Do what's needed to initialize or create the view
		inflateLayout();
	}

	/**
	 * The listener must be set after inflation, because the text view only exists once the layout
	 * is attached.
	 */
	private void inflateLayout()
	{
		// Inflate the view from the layout resource
		inflate(getContext(), R.layout.view_schedule_restricted, this);

		// Set the click listener for the textview
		setupClickListener();
	}

	/**
	 * When the textview is clicked, an explanation of restricted scheduling will be presented
	 */
	private void setupClickListener()
	{
		// Begin by getting the textview
		TextView schedulingRestrictedTextView = (TextView)findViewById(R.id.schedulingRestrictedTextView);
		// A new lockout fragment is built on every tap and slid up over the current screen.
		schedulingRestrictedTextView.setOnClickListener((View view) -> {
			// Show the fragment that explains restricted scheduling
			NavigationController.getInstance().showFragmentSlideUp(FragmentScheduleLockout.newInstance(false));
		});
	}
}
