/*
 * Error screen built from a product and an error code string. The title and subtitle embed the
 * product's custom name. Whether the error code contains the no-internet text picks the subtitle
 * and whether the force-delete option shows. Try again runs the home's confirmed delete; force
 * delete first asks in a warning dialog, then stores a preference flag before the same delete
 * call. Back and Cancel both return to the edit-product screen.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.screen.BaseScreen;
import app.dialog.TwoButtonDialog;

import com.cyritro.ui.focusable.FocusableTextView;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentEditProduct;
import com.miraro.connected.utilities.PreferenceStore;

public class FragmentHomeAssistantError extends BaseLifecycleFragment
{
	private AbstractDevice product;
	private String errorCode;
	private LayoutInflater inflater;
	private boolean noInternet = false;

	/**
	 * Private, so instances come only from newInstance, which sets product and errorCode;
	 * onCreateView reads both.
	 */
	private FragmentHomeAssistantError(AbstractDevice product, String errorCode)
	{
		this.product = product;
		this.errorCode = errorCode;
	}

	public static BaseScreen newInstance(AbstractDevice product, String errorCode)
	{
		return new FragmentHomeAssistantError(product, errorCode);
	}

	@Override
	public boolean onBackPressed()
	{
		NavigationController.getInstance().popOverlapToTag(FragmentEditProduct.class.getName());
		return true;
	}

	private void deleteProduct()
	{
		// Finds the home that holds the product and lets that home run its own confirmation before
		// deleting.
		DeviceRegistry.getInstance().findHomeForDevice(product, null).deleteDeviceWithConfirm(product);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_home_assist_error, null, false);

		// The flag is true when the error code does not contain the no-internet string. An error
		// code containing that text gives false, which selects the no-connection subtitle and
		// hides force delete.
		noInternet = !errorCode.contains(getString(R.string.no_internet_connection));

		bindTitle();
		bindSubtitle();
		bindErrorCode();
		bindTryAgain();
		bindForceDelete();

		bindCancel();

		return rootView;
	}

	private void bindTitle()
	{
		FocusableTextView title = rootView.findViewById(R.id.titleTextView);
		title.setText(getFormattedString(R.string.home_assist_error_title, product.getCustomNameLiveData().getValue()));
	}

	private void bindSubtitle()
	{
		// False (the error code mentions no internet) gives the no-connection message; true gives
		// the general error text.
		int subtitle = !noInternet ? R.string.home_assist_error_no_connection : R.string.home_assist_error_text;
		FocusableTextView subTitle = rootView.findViewById(R.id.subtitleTextView);
		subTitle.setText(getFormattedString(subtitle, product.getCustomNameLiveData().getValue()));
	}

	private void bindErrorCode()
	{
		FocusableTextView code = rootView.findViewById(R.id.errorCodeTextView);
		code.setText(errorCode);
	}

	private void bindTryAgain()
	{
		FocusableTextView tryAgain = rootView.findViewById(R.id.tryAgainTextView);
		tryAgain.setOnClickListener(this::onTryAgainClicked);
	}

	private void bindForceDelete()
	{
		FocusableTextView forceDelete = rootView.findViewById(R.id.forceDeleteTextView);
		// Visible only when noInternet is true, that is, when the error code lacks the no-internet
		// text.
		forceDelete.setVisibility(noInternet ? View.VISIBLE : View.GONE);

		forceDelete.setOnClickListener(this::onForceDeleteClicked);
	}

	private void bindCancel()
	{
		FocusableTextView cancel = rootView.findViewById(R.id.cancelTextView);
		cancel.setOnClickListener(view -> NavigationController.getInstance().popOverlapToTag(FragmentEditProduct.class.getName()));
	}

	/**
	 * Try again goes straight to the confirmed delete, without the extra warning dialog that force
	 * delete shows.
	 */
	private void onTryAgainClicked(View view)
	{
		deleteProduct();
	}

	private void onForceDeleteClicked(View view)
	{
		confirmDelete();
	}

	private void confirmDelete()
	{
		String title = getString(R.string.home_assist_error_delete);
		String message = getString(R.string.home_assist_error_dialog_message);
		// The warning's confirm button runs forceDelete; its second action is null.
		new TwoButtonDialog(getContext(), title, message, this::forceDelete, null);
	}

	private void forceDelete(View view)
	{
		// The flag is written before removal starts, so it is already stored when deleteDeviceWithConfirm
		// runs.
		PreferenceStore.putBoolean("SETTINGS", "FORCE_DELETE_PRODUCT", true);
		DeviceRegistry.getInstance().findHomeForDevice(product, null).deleteDeviceWithConfirm(product);
	}
}
