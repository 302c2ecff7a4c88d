/*
 * Shows a progress message, optionally with a title and cancel button, and keeps itself visible
 * for a minimum time. Whether a title is given decides the layout, whether the title and cancel
 * button are set up, and whether the back button closes the dialog. dismiss waits until 750 ms
 * after initContent ran, while cancel and back close at once through super.dismiss.
 */
package app.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.i.a.async.Strings;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class ProgressDialog2 extends BaseDialog
{
	private final String		title, message;
	private final View.OnClickListener		cancelListener;

	/**
	 * Set in initContent; dismiss measures the minimum display time from it.
	 */
	private long						startTimeMillis;




	private void setupCancelButton()
	{
		TextView cancelButton = findViewById(R.id.cancelTextView);
		// The cancel button is hidden when no listener is given.
		cancelButton.setVisibility(cancelListener != null ? View.VISIBLE : View.GONE);
		cancelButton.setOnClickListener((View v) ->
			{
				onCancelClicked(v);
			});
	}




	private void setupMessage()
	{
		TextView messageTextView = findViewById(R.id.messageTextView);
		messageTextView.setText(message);

		if (!Strings.isEmpty(title))
		{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
			// With a title, the message gets a 20 dp bottom margin when no cancel button follows
			// it, and none when one does.
			layoutParams.bottomMargin = cancelListener != null ? 0 : AppUtils.dpToPixelsForApp(20);
		}
	}




	private void setupTitle()
	{
		TextView titleTextView = findViewById(R.id.titleTextView);

		// Returns early when the inflated layout has no title view.
		if (titleTextView == null)
		{
			return;
		}

		titleTextView.setText(title);
		titleTextView.setVisibility(!Strings.isEmpty(title) ? View.VISIBLE : View.GONE);
	}




	private void dismissImmediately()
	{
		super.dismiss();
	}




	private void onCancelClicked(View v)
	{
		cancelListener.onClick(v);
		super.dismiss();
	}




	public void initContent()
	{
		View contentView = LayoutInflater.from(context).inflate(!Strings.isEmpty(title) ? R.layout.dialog_progress_1 : R.layout.dialog_progress_2, null);
		startTimeMillis = System.currentTimeMillis();

		setContentView(contentView);
		setupMessage();
		if (!Strings.isEmpty(title))
		{
			setupTitle();
			setupCancelButton();
		}
	}




	@Override
	public void dismiss()
	{
		// Keep the dialog visible for at least a minimum amount of time
		long now = System.currentTimeMillis();
		long timeSinceStartTime = now - startTimeMillis;
		long minTimeToStayVisible = 750;
		if (timeSinceStartTime < minTimeToStayVisible)
		{
			// Example: dismiss called 300 ms after initContent posts dismissImmediately 450 ms
			// later.
			new Handler().postDelayed(() -> dismissImmediately(), minTimeToStayVisible - timeSinceStartTime);
		}
		else
		{
			super.dismiss();
		}
	}




	@Override
	public void onBackPressed()
	{
		// Only dialogs with a title can be dismissed with the back button
		if (!Strings.isEmpty(title))
		{
			super.dismiss();
		}
	}




	public ProgressDialog2(Context context, String title, String message, View.OnClickListener cancelListener)
	{
		this(context, title, message, cancelListener, false);
	}




	ProgressDialog2(Context context, int titleResourceId, int messageResourceId, View.OnClickListener cancelListener, boolean anim)
	{
		this(context, context.getString(titleResourceId), context.getString(messageResourceId), cancelListener, anim);
	}




	private ProgressDialog2(Context context, String title, String message, View.OnClickListener cancelListener, boolean anim)
	{
		super(context);

		this.title = title;
		this.message = message;
		this.cancelListener = cancelListener;

		initContent();

		// The public constructor passes false, so it shows without delay; the resource-based one
		// lets the caller choose the animated show.
		if (anim)
		{
			show();
		}
		else
		{
			showNoDelay();
		}
	}
}
