/*
 * Runs the dim-level trimming part of setup as a sequence of screens, with stepIndex indexing into
 * DimLevelStep. UI events arrive through handleState, which moves between steps, adjusts the low
 * and high levels held in DimLevels, or starts the write to the device. On the two test steps,
 * startTesting begins a five-second brightness ramp. consumesEvent then sends the next ramp value
 * each time the product reports a brightness write, and enters Forward once the target is reached.
 * While the write is outstanding a progress dialog is held, and consumesEvent takes every event,
 * moving to YourBulbIsSetup only when the device confirms the configurables were written.
 */
package com.miraro.connected.setup;

import android.content.Context;
import android.view.View;

import app.colors.BulbType;
import app.dialog.OneButtonDialog;
import app.dialog.ProgressDialog2;
import app.eventbus.Event2;
import app.events.AppEvent;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DimmerConfig;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.setup.SetupFlow.Direction;
import com.miraro.connected.setup.SetupFlow.SetupMode;
import com.miraro.connected.setup.SetupFlow.SetupState;
import com.miraro.connected.trimming.FragmentChooseLightbulbType;
import com.miraro.connected.trimming.FragmentIsYourBulbFlashing;
import com.miraro.connected.trimming.FragmentLetsTestBrightening;
import com.miraro.connected.trimming.FragmentLetsTestDimming;
import com.miraro.connected.trimming.FragmentSetHighDimLevel;
import com.miraro.connected.trimming.FragmentSetLowDimLevel;
import com.miraro.connected.trimming.FragmentTestingDimLevel;
import com.miraro.connected.trimming.FragmentWasTheTransitionSmooth;
import com.miraro.connected.trimming.FragmentWhatAreDimLevels;
import com.miraro.connected.trimming.FragmentYourBulbIsSetup;
import com.miraro.connected.utilities.Logger;

public class DimLevelSetupFlow extends SetupState<DimLevelSetupFlow.DimLevelEvent> {
	/**
	 * Holds the chosen bulb type and two ranges, both filled from the BulbType by applyBulbType:
	 * the low (dim) level with its min and max, and the high (bright) level with its min and max.
	 */
	public static class DimLevels {
		private BulbType bulbType = BulbType.LED;
		private int dimMin;
		private int dimLevel;
		private int dimMax;

		public int getBrightLevel() {
			return brightLevel;
		}

		public int getBrightMax() {
			return brightMax;
		}

		public int getBrightMin() {
			return brightMin;
		}

		public BulbType getBulbType() {
			return bulbType;
		}

		public int getDimLevel() {
			return dimLevel;
		}

		public int getDimMax() {
			return dimMax;
		}

		public int getDimMin() {
			return dimMin;
		}

		private int brightMin;
		private int brightMax;
		private int brightLevel;

		/**
		 * Set by sendPending so that the turn-on is sent at most once, until applyToDevice or
		 * clearPending resets it.
		 */
		private boolean pending = false;

		DimLevels() {
		}

		/**
		 * Replaces all six values from the bulb type, so any level chosen earlier is discarded.
		 * The low range runs from the min level to the medium-low level, and the high range runs
		 * from the medium level to the max level.
		 */
		void applyBulbType(final BulbType bulbType) {
			this.bulbType = bulbType;

			dimMin = bulbType.getMinLevel();
			dimLevel = bulbType.getLowLevel();
			dimMax = bulbType.getMediumLowLevel();

			brightMin = bulbType.getMediumLevel();
			brightLevel = bulbType.getHighLevel();
			brightMax = bulbType.getMaxLevel();
		}

		void applyToDevice(final AbstractDevice device) {
			final DimmerConfig dimmerConfig = device.getDimmerConfig();
			// With no dimmer config, nothing is written and the pending flag stays as it was.
			if (dimmerConfig == null)
				return;

			device.getBrightnessFeature().setBrightness(100L);

			device.setIndicatorMode(bulbType);
			dimmerConfig.setConfigurables(dimLevel, brightLevel, true);

			// Clearing here lets a later sendPending turn the dimmer on again.
			clearPending();
		}

		void clearPending() {
			pending = false;
		}

		void sendPending(final AbstractDevice device) {
			if (pending) {
				return;
			}
			pending = true;

			final DimmerConfig dimmerConfig = device.getDimmerConfig();
			dimmerConfig.turnOn();
		}

		/**
		 * Clamps to [brightMin, brightMax], applying the max before the min. With a min of 60 and
		 * a max of 90, 95 stores 90 and 40 stores 60.
		 */
		void setBrightLevel(int brightLevel) {
			this.brightLevel = brightLevel;
			this.brightLevel = Math.min(brightLevel, brightMax);
			this.brightLevel = Math.max(this.brightLevel, brightMin);
		}

		/**
		 * Clamps to [dimMin, dimMax] in the same way as setBrightLevel.
		 */
		void setDimLevel(int dimLevel) {
			this.dimLevel = dimLevel;
			this.dimLevel = Math.min(dimLevel, dimMax);
			this.dimLevel = Math.max(this.dimLevel, dimMin);
		}
	}

	enum DimMode {
		Dimming,
		Brightening
	}

	/**
	 * Declaration order is the flow order that moveStep walks by ordinal. testStep marks the
	 * automatic ramp screens, which a backward move steps over. WhatAreDimLevels sits after the
	 * final step and is reached only through goToStep; Back from it returns to the saved step.
	 */
	enum DimLevelStep {
		ChooseLightbulbType(false),
		LetsTestDimming(false),
		TestingDimming(true),
		IsYourBulbFlashing(false),
		SetLowDimLevel(true),
		LetsTestBrightening(false),
		TestingBrightening(true),
		WasTransitionSmooth(false),
		SetHighDimLevel(true),
		YourBulbIsSetup(false),

		WhatAreDimLevels(false),;

		final boolean testStep;

		DimLevelStep(final boolean testStep) {
			this.testStep = testStep;
		}

		boolean isTestStep() {
			return testStep;
		}
	}

	public enum DimLevelEvent {
		NoThanksUseDefaults,
		SetLightbulbType,

		WhatAreDimLevels,

		SetBulbIsFlashing,
		SetBulbNotFlashing,
		SetLowDimLevel,

		NoItWasntSmooth,
		YesItWasSmooth,
		SetHighDimLevel,

		Forward,
		Back
	}

	/**
	 * Ordinal of the current DimLevelStep. moveStep can push it out of range just before handing
	 * control to the owner.
	 */
	private int stepIndex;
	/**
	 * Step to return to when Back is pressed on WhatAreDimLevels.
	 */
	private Integer savedStepIndex = null;
	/**
	 * Start of the current brightness ramp. It is null whenever no test step is running, which
	 * makes consumesEvent ignore brightness events.
	 */
	private Long startTime = null;
	private long lastBrightness;
	/**
	 * Null while the ramp runs normally, true after a write failure or timeout whose dialog is
	 * still to be shown, false once that dialog has been shown.
	 */
	private Boolean brightnessFailed = null;
	private DimMode dimMode = null;
	private final DimLevels dimLevels = new DimLevels();
	/**
	 * Non-null only while the configurables write is outstanding. It blocks handleState and makes
	 * consumesEvent take every event.
	 */
	private ProgressDialog2 progressDialog = null;
	/**
	 * Start of the write, used for the 15-second timeout in handleDeviceEvent.
	 */
	private long writeStartTime = 0;

	public DimLevelSetupFlow(final SetupFlow owner) {
		super(owner, StateFlags.Trimming);
	}

	private void loadStepFragment() {
		// Clearing the mode and the start time stops any ramp left from the previous step; the
		// test cases below restart it.
		dimMode = null;
		startTime = null;

		final DimLevelStep step = DimLevelStep.values()[stepIndex];
		switch (step) {
		case ChooseLightbulbType:
			screen = new FragmentChooseLightbulbType(this);
			break;

		case LetsTestDimming:
			screen = new FragmentLetsTestDimming(this);
			break;

		case WhatAreDimLevels:
			screen = new FragmentWhatAreDimLevels(this);
			break;

		case TestingDimming:
			startTesting(DimMode.Dimming);
			screen = new FragmentTestingDimLevel(this, true);
			break;

		case IsYourBulbFlashing:
			screen = new FragmentIsYourBulbFlashing(this);
			break;

		case SetLowDimLevel:
			screen = new FragmentSetLowDimLevel(this);
			break;

		case LetsTestBrightening:
			screen = new FragmentLetsTestBrightening(this);
			break;

		case TestingBrightening:
			startTesting(DimMode.Brightening);
			screen = new FragmentTestingDimLevel(this, false);
			break;

		case WasTransitionSmooth:
			screen = new FragmentWasTheTransitionSmooth(this);
			break;

		case SetHighDimLevel:
			screen = new FragmentSetHighDimLevel(this);
			break;

		case YourBulbIsSetup:
			screen = new FragmentYourBulbIsSetup(this);
			break;

		default:
			throw new RuntimeException();
		}
	}

	private void transitionFragment(final BaseScreen from, final BaseScreen to, final Direction direction) {
		if (direction == Direction.Forward) {
			NavigationController.getInstance().showFragmentSlideForward(to);
		}
		else {
			NavigationController.getInstance().showFragmentSlideBack(to);
		}
	}

	/**
	 * Interpolates linearly as progress goes from 0 to 1, truncating to int: Dimming goes from max
	 * down to min, and Brightening goes from min up to max. With min 10, max 90 and progress 0.25,
	 * Dimming gives 0.25*10 + 0.75*90 = 70 and Brightening gives 0.25*90 + 0.75*10 = 30.
	 */
	private int computeDimLevel(final double progress, final int min, final int max) {
		if (dimMode == null) {
			return 0;
		}

		final int value;
		switch (dimMode) {
		case Dimming:
			value = (int) ((progress * min) + ((1.0 - progress) * max));
			break;

		case Brightening:
			value = (int) ((progress * max) + ((1.0 - progress) * min));
			break;

		default:
			value = 0;
			break;
		}
		return value;
	}

	/**
	 * offset is a signed step count, not just a direction. An index outside the step range hands
	 * control back to the owner. An offset of 0 reloads the current step with the backward slide.
	 */
	private void moveStep(final int offset) {
		final Direction direction;
		if (offset > 0) {
			direction = Direction.Forward;
		}
		else {
			direction = Direction.Backward;
		}

		stepIndex += offset;
		if (stepIndex >= 0 && stepIndex < DimLevelStep.values().length) {
			// A backward move never lands on a test step; it recurses one step further. From
			// IsYourBulbFlashing (3), Back reaches TestingDimming (2) and continues to
			// LetsTestDimming (1).
			if (offset < 0 && DimLevelStep.values()[stepIndex].isTestStep()) {
				moveStep(-1);
			}
			else {
				final BaseScreen from = screen;
				loadStepFragment();

				transitionFragment(from, screen, direction);
			}
		}
		else if (direction == Direction.Backward) {
			// Leaving the flow backwards first sends the pending turn-on to the product.
			dimLevels.sendPending(getProduct());
			owner.requestMove(direction);
		}
		else {
			owner.requestMove(direction);
		}
	}

	private void goToStep(final DimLevelStep step) {
		// The offset is the ordinal distance, so the slide direction follows declaration order.
		// From IsYourBulbFlashing (3), SetBulbNotFlashing reaches LetsTestBrightening (5) with
		// offset 2 and a forward slide.
		moveStep(step.ordinal() - stepIndex);
	}

	/**
	 * Dimming ends once the reported brightness is at or below the low level, and Brightening once
	 * it is at or above the high level. With no mode set, the level counts as reached.
	 */
	private boolean isLevelReached(final long brightness) {
		if (dimMode == null) {
			return true;
		}

		boolean levelReached = true;
		switch (dimMode) {
		case Dimming:
			if (brightness > dimLevels.getDimLevel()) {
				levelReached = false;
			}
			break;
		case Brightening:
			if (brightness < dimLevels.getBrightLevel()) {
				levelReached = false;
			}
			break;
		default:
			break;
		}
		return levelReached;
	}

	private void startTesting(final DimMode mode) {
		dimMode = mode;

		if (dimMode != null) {
			// Records the ramp start, switches the product on and sends the first ramp value.
			// Later values are sent from consumesEvent as each write is confirmed.
			startTime = System.currentTimeMillis();

			getProduct().getBrightnessFeature().setOn(true);

			updateBrightness();
		}
		else {
			startTime = null;
		}
	}

	/**
	 * Clamps the level to the low or high range and returns early when the stored level already
	 * equals it. Otherwise it stores the level and sends it as the product's brightness, so the
	 * bulb shows the chosen level. With a low range of 5 to 30, a level of 40 stores and sends 30.
	 */
	private void setDimLevel(final boolean low, final int level) {
		final int clamped;
		if (low) {
			clamped = Math.max(Math.min(level, dimLevels.getDimMax()), dimLevels.getDimMin());
			if (dimLevels.getDimLevel() == clamped)
				return;
			dimLevels.setDimLevel(clamped);
		}
		else {
			clamped = Math.max(Math.min(level, dimLevels.getBrightMax()), dimLevels.getBrightMin());
			if (dimLevels.getBrightLevel() == clamped)
				return;
			dimLevels.setBrightLevel(clamped);
		}

		getProduct().getBrightnessFeature().setBrightness(clamped);
	}

	public boolean isTrimmingOnly() {
		return owner.getSetupMode() == SetupMode.TrimmingOnly;
	}

	/**
	 * Returns true only when the product reports the configurables written while the progress
	 * dialog is up. A reported failure dismisses the dialog, shows the error dialog and returns
	 * false. So does an update tick arriving 15 seconds or more after writeStartTime.
	 */
	private boolean handleDeviceEvent(final Event2 event) {
		final AbstractDevice device;

		final ProductEvent deviceEvent = event.getEnumOfType(ProductEvent.class);
		if (deviceEvent != null) {
			device = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
			// Events for other devices are skipped; the comparison is by reference.
			if (device == getProduct()) {
				if (progressDialog != null) {
					switch (deviceEvent) {
					case DIMMER_CONFIGURABLES_WRITTEN:
						progressDialog.dismiss();
						progressDialog = null;
						return true;

					case DIMMER_CONFIGURABLES_FAILED:
						progressDialog.dismiss();
						progressDialog = null;

						showErrorDialog();
						break;
					}
				}

			}
		}

		final AppEvent appEvent = event.getEnumOfType(AppEvent.class);
		if (appEvent != null) {
			if (progressDialog != null) {
				switch (appEvent) {
				case ON_UPDATE_EVENT:
					if (System.currentTimeMillis() - writeStartTime >= 15000) {
						progressDialog.dismiss();
						progressDialog = null;

						showErrorDialog();
					}
					break;
				}
			}
		}

		return false;
	}

	private void advanceIfNotTrimming() {
		if (!isTrimmingOnly()) {
			owner.requestMove(Direction.Forward);
		}
	}

	/**
	 * In full setup the dialog button moves the owner forward; in trimming-only mode it does
	 * nothing more. The move is handed to owner.execIfCurrent with this state.
	 */
	private void onErrorRetry(final View view) {
		owner.execIfCurrent(this, () -> {
			advanceIfNotTrimming();
		});
	}

	private void showErrorDialog() {
		final Context context = ActivityMain.getCurrentContext();

		final int msgId;
		// The message differs between trimming from the app and trimming during setup.
		if (isTrimmingOnly()) {
			msgId = R.string.dim_levels_error_dialog_message_app;
		}
		else {
			msgId = R.string.dim_levels_error_dialog_message_setup;
		}
		final String message = context.getString(msgId);

		new OneButtonDialog(context, context.getString(R.string.dim_levels_error_dialog_title), message, (view) -> {
			onErrorRetry(view);
		});
	}

	/**
	 * The progress dialog and the write start time are set before the write is issued. That way
	 * consumesEvent already routes the device's reply to handleDeviceEvent, and the timeout is
	 * measured from this point.
	 */
	private void writeDimLevels() {
		final Context context = ActivityMain.getCurrentContext();
		progressDialog = new ProgressDialog2(context, "", context.getString(R.string.dim_levels_writing_to_device), null);

		writeStartTime = System.currentTimeMillis();

		dimLevels.applyToDevice(getProduct());
	}

	public DimLevels getDimLevels() {
		return dimLevels;
	}

	private void updateBrightness() {
		// Progress is the elapsed time over 5000 ms, clamped to 0..1. At 2500 ms, progress is 0.5,
		// which with a low level of 10 and a high level of 90 gives 50 in either mode. Requires
		// startTime to be set.
		double progress = (System.currentTimeMillis() - startTime) / 5000.0;
		progress = Math.min(1.0, Math.max(0.0, progress));

		final int level = computeDimLevel(progress, dimLevels.getDimLevel(), dimLevels.getBrightLevel());

		Logger.log("Setting brightness to " + level + " based on a ratio of " + progress);

		getProduct().getBrightnessFeature().setBrightnessForced(level, true);
	}

	@Override
	protected void handleState(final DimLevelEvent event, final Object param0, final Object param1) {
		// No UI event is acted on during a write or after a brightness failure.
		if (progressDialog != null || brightnessFailed != null) {
			return;
		}

		switch (event) {
		case NoThanksUseDefaults:
			owner.requestMove(Direction.Forward);
			break;

		case SetLightbulbType:
			// Picking a bulb type resets both ranges and both levels to that type's defaults.
			dimLevels.applyBulbType((BulbType) param0);
			break;

		case WhatAreDimLevels:
			savedStepIndex = stepIndex;
			goToStep(DimLevelStep.WhatAreDimLevels);
			break;

		case SetBulbIsFlashing:
			goToStep(DimLevelStep.SetLowDimLevel);
			break;

		case SetBulbNotFlashing:
			goToStep(DimLevelStep.LetsTestBrightening);
			break;

		case SetLowDimLevel:
			setDimLevel(true, (int) param0);
			break;

		case NoItWasntSmooth:
			goToStep(DimLevelStep.SetHighDimLevel);
			break;

		case YesItWasSmooth:
			writeDimLevels();
			break;

		case SetHighDimLevel:
			setDimLevel(false, (int) param0);
			break;

		case Forward:
			// On SetHighDimLevel, Forward saves the levels just as YesItWasSmooth does.
			if (stepIndex == DimLevelStep.SetHighDimLevel.ordinal()) {
				handleState(DimLevelEvent.YesItWasSmooth, param0, param1);
			}
			else if (stepIndex == DimLevelStep.YourBulbIsSetup.ordinal()) {
				// From the final step, Forward leaves this state instead of stepping.
				owner.requestMove(Direction.Forward);
				break;
			}
			else {
				if (stepIndex == DimLevelStep.ChooseLightbulbType.ordinal()) {
					// Leaving the bulb-type screen sends the turn-on before the dimming test,
					// unless it is already pending.
					dimLevels.sendPending(getProduct());
				}

				moveStep(1);
			}
			break;

		case Back:
			if (stepIndex == DimLevelStep.YourBulbIsSetup.ordinal()) {
				// Back from YourBulbIsSetup sends the turn-on unless it is already pending, then
				// steps back to SetHighDimLevel.
				dimLevels.sendPending(getProduct());
			}
			else if (stepIndex == DimLevelStep.WhatAreDimLevels.ordinal()) {
				// Restores the step saved when WhatAreDimLevels was opened, and reloads it with
				// offset 0.
				stepIndex = savedStepIndex;
				savedStepIndex = null;

				moveStep(0);
				break;
			}

			moveStep(-1);
			break;
		}
	}

	@Override
	void onStart() {
		loadStepFragment();
	}

	@Override
	boolean handleDirection(final Direction direction) {
		// Every entry restarts at the bulb-type step with no ramp or failure state, and reloads
		// the levels from the product's current indicator mode.
		stepIndex = DimLevelStep.ChooseLightbulbType.ordinal();
		savedStepIndex = null;
		startTime = null;
		lastBrightness = 0;
		brightnessFailed = null;
		dimMode = null;

		dimLevels.applyBulbType(getProduct().getIndicatorMode());

		return true;
	}

	@Override
	public boolean consumesEvent(final Event2 event) {
		// During a write every event is consumed, and a confirmed write moves to YourBulbIsSetup.
		if (progressDialog != null) {
			if (handleDeviceEvent(event)) {
				goToStep(DimLevelStep.YourBulbIsSetup);
			}
			return true;
		}

		// Outside a test step, this method returns false for every event.
		if (startTime == null) {
			return false;
		}
		if (brightnessFailed == null) {
			final ProductEvent deviceEvent = event.getEnumOfType(ProductEvent.class);
			if (deviceEvent != null) {
				final AbstractDevice device = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
				if (device == getProduct()) {
					switch (deviceEvent) {
					case LIGHTBULB_SERVICE_BRIGHTNESS_WRITTEN:
						// Each confirmed write drives the next ramp value, so the ramp advances at
						// the pace the device acknowledges. Once the reported brightness reaches
						// the target, Forward moves to the next step.
						this.lastBrightness = device.getBrightnessFeature().getBrightness();

						if (isLevelReached(this.lastBrightness)) {
							enter(DimLevelEvent.Forward);
						}
						else {
							updateBrightness();
						}
						break;

					case LIGHTBULB_SERVICE_BRIGHTNESS_FAILED:
						brightnessFailed = true;
						break;
					}
				}
			}

			final AppEvent appEvent = event.getEnumOfType(AppEvent.class);
			if (appEvent != null) {
				switch (appEvent) {
				case ON_UPDATE_EVENT:
					// More than 15 seconds since the ramp started marks the test as failed.
					if (System.currentTimeMillis() - startTime > 15 * 1000) {
						brightnessFailed = true;
					}
					break;
				}
			}
		}
		else if (brightnessFailed) {
			// The error dialog is shown once. Setting false keeps it from showing again while
			// still blocking handleState.
			showErrorDialog();
			brightnessFailed = false;
		}
		return false;
	}
}
