/*
 * Setup screen summarising the thermostat schedules built during setup. Each schedule becomes one
 * row, in sorted order. A row shows the icon of the step that owns the schedule, the schedule's
 * time and its target temperature in the user's chosen unit. The schedules come from the setup
 * data as a step-to-schedule map; when that map is empty, a no-schedules message is shown instead.
 * OK sends Forward to the ThermostatScheduleSetup view model, while back and the left toolbar
 * option send Back.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.units.TemperatureUnit;

import com.miraro.connected.R;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.setup.ThermostatScheduleSetup.ThermostatScheduleAction;
import com.miraro.connected.setup.ThermostatScheduleSetup.ThermostatStep;
import com.miraro.connected.utilities.Temperature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class FragmentThermostatScheduleSummary extends FragmentSetup<ThermostatScheduleSetup> {
	public FragmentThermostatScheduleSummary(ThermostatScheduleSetup viewModel) {
		this.viewModel = viewModel;
	}
	
	private void onOkClicked(View v) {
		viewModel.enter(ThermostatScheduleAction.Forward);
	}

	private void bindOkButton() {
		TextView okButton = rootView.findViewById(R.id.okLooksGoodTextView);
		okButton.setOnClickListener(v -> onOkClicked(v));
	}
	
	private void populateSchedules() {
		LinearLayout scheduleLayout = rootView.findViewById(R.id.thermostatScheduleLinearLayout);
		
		// Keyed by step, so the rows can show each step's icon.
		Map<ThermostatStep, ScheduleManager.Schedule> schedules = viewModel.getSetupData().groupByDay();
		
		// With no schedules the message is shown and no rows are built. onCreateView still binds
		// the OK button afterwards.
		if (schedules.size() < 1) {
			TextView requiredText = rootView.findViewById(R.id.noSchedulesWereCreatedTextView);
			requiredText.setVisibility(View.VISIBLE);
			return;
		}

		List<ScheduleManager.Schedule> sorted = new ArrayList<>(schedules.values());
		// Sorts by the Schedule type's own natural ordering, so row order does not depend on the
		// map's iteration order.
		Collections.sort(sorted);
		
		for (int i = 0; i < sorted.size(); i++) {
			ScheduleManager.Schedule schedule = sorted.get(i);
			
			// Finds the owning step by comparing identity (==). If no entry matches, WhenYouWakeUp
			// is kept. If two steps held the same instance, the last one met in keySet order wins.
			ThermostatStep step = ThermostatStep.WhenYouWakeUp;
			for (ThermostatStep scheduleStep : schedules.keySet()) {
				ScheduleManager.Schedule currentStepSchedule = schedules.get(scheduleStep);
				if (currentStepSchedule == schedule) {
					step = scheduleStep;
				}
			}
			
			// Inflated without a parent; the row gets its parent when it is added to scheduleLayout
			// below.
			View row = View.inflate(getContext(), R.layout.fragment_thermostat_schedule_summary_row, null);
			
			AppCompatImageView iconIV = row.findViewById(R.id.iconImageView);
			TextView timeTV = row.findViewById(R.id.timeTextView);
			TextView tempTV = row.findViewById(R.id.temperatureTextView);

			iconIV.setImageResource(step.getIconId());
			timeTV.setText(schedule.formatTime(false, false));
			// The target temperature is stored in Celsius. It is wrapped as a Celsius Temperature,
			// then switched to the unit the view model currently holds before it is formatted.
			float tempCelsius = (float)schedule.getAttribute(ScheduleManager.ScheduleAttribute.TargetTemperature);
			Temperature temperature = new Temperature(tempCelsius, TemperatureUnit.Celsius);
			temperature.setUnit(viewModel.getTemperatureUnit().getValue());
			tempTV.setText(temperature.format());

			// Make sure to hide the divider layout view if this is the last row
			if (i >= sorted.size() -1) {
				row.findViewById(R.id.spacerLayout).setVisibility(View.GONE);
			}
			
			scheduleLayout.addView(row);
		}
	}

	@Override
	public void onLeftOptionClicked() {
		onBackPressed();
	}

	@Override
	public boolean onBackPressed() {
		viewModel.enter(ThermostatScheduleAction.Back);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be assigned before populateSchedules and bindOkButton, because both look
		// up views through it.
		rootView = inflater.inflate(R.layout.fragment_thermostat_schedule_summary, null);
		
		populateSchedules();
		
		bindOkButton();
		
		return rootView;
	}
}
