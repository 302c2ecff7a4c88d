/*
 * Lets the user step a temperature up or down with repeating buttons and confirm it with OK. The
 * dialog holds a Temperature model. Each press changes the model, and refreshDisplay redraws the
 * arc control, the value text, the button tints and the min and max labels from it.
 * onTemperatureChanged does the same after switching the unit. OK runs the callback and dismisses
 * at once, while Cancel dismisses after a delay.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.units.TemperatureUnit;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AutoRepeatTouchListener;
import com.miraro.connected.thermostat.ThermostatArcControl;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Temperature;

public class TemperatureDialog extends BaseDialog
{
	private final Temperature	temperatureModel;
	private final IntCallback callback;




	/**
	 * The repeaters are built before the constructor assigns temperatureModel. They only read it
	 * when a press fires, and their listeners are attached later, in initContent.
	 */
	private final AutoRepeatTouchListener		downRepeater			= new AutoRepeatTouchListener(new View.OnClickListener()
																		{
																			@Override
																			public void onClick(View v)
																			{
																				temperatureModel.decrement();
																				refreshDisplay();
																			}
																		});

	private final AutoRepeatTouchListener		upRepeater				= new AutoRepeatTouchListener(new View.OnClickListener()
																		{
																			@Override
																			public void onClick(View v)
																			{
																				temperatureModel.increment();
																				refreshDisplay();
																			}
																		});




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
				onOkClicked(v);
			});
	}




	private void refreshDisplay()
	{
		ThermostatArcControl control = (ThermostatArcControl) findViewById(R.id.thermostatArcControl);
		// The arc control takes its own unit type, converted from the model's unit on each
		// refresh.
		control.setTemperatureUnits(temperatureModel.getUnit().toControlUnits());
		control.setTemperature(temperatureModel.getValue());

		TextView temperatureTextView = findViewById(R.id.temperatureTextView);
		if (temperatureModel.getUnit() == TemperatureUnit.Fahrenheit)
		{
			// Fahrenheit drops the fraction through the int cast; other units show the value from
			// roundForDisplay as it is.
			temperatureTextView.setText((int) temperatureModel.roundForDisplay(temperatureModel.getValue()) + "°");
		}
		else
		{
			temperatureTextView.setText(temperatureModel.roundForDisplay(temperatureModel.getValue()) + "°");
		}

		// Down counts as enabled above the minimum. The flag only changes the tint, and the
		// listeners stay attached either way.
		boolean downEnabled = temperatureModel.getValue() > temperatureModel.getUnit().getMinTemperature();
		ImageView downImageView = (ImageView) findViewById(R.id.downImageView);
		// The same repeater instances are reattached on each refresh, so repeated calls replace
		// each listener with itself.
		downImageView.setOnTouchListener(downRepeater);
		downImageView.setOnKeyListener(downRepeater);
		// At the minimum the down arrow gets the semi-transparent overlay tint; above it the tint
		// is transparent.
		downImageView.setColorFilter(AppUtils.getAppColor(downEnabled ? R.color.transparent : R.color.primary_background_with_transparency));

		// Up is tinted as enabled below the maximum.
		boolean upEnabled = temperatureModel.getValue() < temperatureModel.getUnit().getMaxTemperature();
		ImageView upImageView = (ImageView) findViewById(R.id.upImageView);
		upImageView.setOnTouchListener(upRepeater);
		upImageView.setOnKeyListener(upRepeater);
		upImageView.setColorFilter(AppUtils.getAppColor(upEnabled ? R.color.transparent : R.color.primary_background_with_transparency));

		TextView leftStepTextView = findViewById(R.id.leftTextView);
		// The side labels show the current unit's limits, so a unit change updates them too.
		leftStepTextView.setText("" + temperatureModel.getUnit().getMinTemperature());

		TextView rightStepTextView = findViewById(R.id.rightTextView);
		rightStepTextView.setText("" + temperatureModel.getUnit().getMaxTemperature());
	}




	private void onCancelClicked(View v)
	{
		dismissDelayed();
	}




	private void onOkClicked(View v)
	{
		if (callback != null)
        {
            callback.onValue();
        }
		dismiss();
	}




	public void onTemperatureChanged(TemperatureUnit temperatureUnit)
	{
		temperatureModel.setUnit(temperatureUnit);

		refreshDisplay();
	}




	public void initContent()
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_temperature, null);

		setContentView(contentView);

		// refreshDisplay looks up views in the content view, so it must follow setContentView.
		refreshDisplay();

		setupOkButton();
		setupCancelButton();
	}




	public TemperatureDialog(Context context, Temperature temperatureModel, IntCallback callback)
	{
		super(context);

		this.temperatureModel = temperatureModel;
		this.callback = callback;

		initContent();

		showNoDelay();
	}
}
