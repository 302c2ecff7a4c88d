/*
 * Lets the user pick a picture for one device during setup. UseDefault and SetCustomPhoto change
 * the device's image in place and leave the flow where it is. Only Forward and Back ask the owner
 * for a move, in the flow's own order rather than to a named step.
 */
package com.miraro.connected.setup;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.miraro.connected.device.AbstractDevice;

public class PhotoSelectStep extends SetupFlow.SetupState<PhotoSelectStep.PhotoSelectAction>
{

	enum PhotoSelectAction
	{
		UseDefault,
		SetCustomPhoto,
		Forward,
		Back
	}

	private final AbstractDevice device;

	public PhotoSelectStep(SetupFlow owner, AbstractDevice device)
	{
		super(owner, StateFlags.DEVICE_SETUP);
		this.device = device;
	}

	@Override protected void handleState(PhotoSelectAction action, @Nullable Object data, @Nullable Object extraData)
	{
		switch(action)
		{
			case UseDefault:
				// The image is reset first, then the default id for this device is taken from
				// setup data.
				device.resetRectangleImage();
				device.setRectangleImageId(getSetupData().getDefaultImageId(device));
				break;
			case SetCustomPhoto:
				// data must be a Bitmap for SetCustomPhoto, or the cast throws.
				Bitmap bitmap = (Bitmap) data;
				device.applyCustomImage(bitmap);
				break;
			case Forward:
				owner.requestMove(SetupFlow.Direction.Forward);
				break;
			case Back:
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
		}
	}

	@Override void onStart()
	{
		screen = FragmentSelectPhoto.newInstance(this);
	}

	@Override @Nullable public AbstractDevice getProduct()
	{
		return device;
	}

	/**
	 * The step is entered only when setup data is not marked as skipped.
	 */
	@Override boolean handleEnterState()
	{
		return !getSetupData().isSkipped();
	}

}
