/*
 * Drives product registration during setup. Entry is refused for a device already registered;
 * otherwise it starts fetching purchase locations and publishes the current location label through
 * locationText, updated again on each PURCHASE_LOCATION_CHANGED event. RegisterYourProduct sends
 * the registration and moves forward only from the request callback, while Skip moves forward at
 * once. The privacy policy and purchase location screens open as overrides with an Up move.
 */
package com.miraro.connected.setup;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.eventbus.Event2;
import app.http.HttpRequest;

import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.ProductRegistration;

public class RegistrationStep extends SetupFlow.SetupState<RegistrationStep.RegistrationAction>
{

	enum RegistrationAction
	{
		RegisterYourProduct,
		SkipRegisteringProduct,
		PrivacyPolicy,
		ChoosePurchaseLocation,
		Back
	}

	/**
	 * Shared ProductRegistration instance whose purchase-location label and registering flag drive
	 * this step.
	 */
	private final ProductRegistration registrar = ProductRegistration.getInstance();
	/**
	 * Holds the purchase-location label for the screen to observe.
	 */
	private final MutableLiveData<String> locationText = new MutableLiveData<>();

	public RegistrationStep(SetupFlow owner)
	{
		super(owner, StateFlags.DEVICE_SETUP);
	}

	/**
	 * False only in RegistrationOnly mode.
	 */
	public boolean isRegistrationAvailable()
	{
		return owner.getSetupMode() != SetupFlow.SetupMode.RegistrationOnly;
	}

	public LiveData<String> getLocationText()
	{
		return locationText;
	}

	public ProductRegistration getRegistrar()
	{
		return registrar;
	}

	@Override protected void handleState(RegistrationAction action, @Nullable Object data, @Nullable Object extra)
	{
		switch(action)
		{
			case RegisterYourProduct:
				// The step advances only from onResult, and any result string counts. The advance
				// goes through execIfCurrent with this step.
				registrar.register(getProduct(), new HttpRequest.HttpRequestCallback()
				{
					private void advance()
					{
						owner.requestMove(SetupFlow.Direction.Forward);
					}

					@Override public void onResult(String requestResult)
					{
						owner.execIfCurrent(RegistrationStep.this, () -> advance());
					}

				});
				break;

			case SkipRegisteringProduct:
				owner.requestMove(SetupFlow.Direction.Forward);
				break;

			case PrivacyPolicy:
				 owner.requestMoveTo(new SSExternalOverride(owner, FragmentPrivacyPolicy.newInstance()), SetupFlow.Direction.Up);
				break;

			case ChoosePurchaseLocation:
				owner.requestMoveTo(new SSExternalOverride(owner, FragmentSelectPurchaseLocation.newInstance()), SetupFlow.Direction.Up);
				break;

			case Back:
				// Back is ignored while the registrar reports a registration in progress, so the
				// step is not left mid-request.
				if (!registrar.isRegistering())
					owner.requestMove(SetupFlow.Direction.Backward);
				break;
		}
	}

	@Override void onStart()
	{
		screen = new FragmentRegistration(this);
	}

	@Override boolean handleEnterState()
	{
		if (getDevice().isRegistered())
			return false;	// If the unit is already registered, just ignore this state
		registrar.fetchPurchaseLocations();
		// Sets the registrar's label as it stands now; later changes arrive through consumesEvent.
		locationText.setValue(registrar.getPurchaseLocationLabel());
		return true;
	}

	@Override public boolean consumesEvent(Event2 event)
	{
		DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
		if (deviceEvent != null)
		{
			switch(deviceEvent)
			{
				case PURCHASE_LOCATION_CHANGED:
					locationText.setValue(registrar.getPurchaseLocationLabel());
					break;
			}
		}
		// Returns false for every event, including PURCHASE_LOCATION_CHANGED after updating the
		// label.
		return false;
	}

}
