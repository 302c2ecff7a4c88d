package com.miraro.connected.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.colors.ErrorCode;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentShop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductCatalog;
import standin.product.ProductFirmware;
import standin.product.StandInProducts;

/**
 * Jobs G7, G20, G21: the shop from "I don't have a product" and back; a switch that drops off the
 * radio as pairing starts fails every retry, so the LED check asks whether it flashes blue; "not
 * flashing" shows the connection-failed help with its error code; back in range, retry pairs it and
 * setup goes on to its Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingHelpSetupTest {

	@Test
	public void failedPairingLeadsThroughTheLedCheckAndHelpToARetryThatPairs() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		ProductFirmware product = StandInProducts.start(ProductCatalog.Type.fromSetting("switch"), 1, "host");
		d.launch();
		d.step(WelcomeSetup.class, 2000);
		d.tap(R.id.getStartedTextView);
		d.tap(R.id.doNotSyncHomeDataTextView);
		d.tap(R.id.doNotAddMyHomeLocationTextView);

		// G21: no product yet: the shop opens over setup, and back returns to the choice.
		assertSame(ProductChoiceStep.class, d.step(ProductChoiceStep.class, 2000));
		d.tap(R.id.visitStoreTextView);
		assertTrue(d.screen() instanceof FragmentShop);
		d.screen().onBackPressed();
		assertSame(ProductChoiceStep.class, d.step(ProductChoiceStep.class, 3000));

		d.tap(R.id.addMyProductTextView);
		d.tapItem(R.id.productListRecyclerView, 0);
		d.tap(R.id.yesImReadyTextView);
		assertSame(LookingForProductsStep.class, d.step(LookingForProductsStep.class, 2000));
		for (int i = 0; i < 60 && !(app.dialog.BaseDialog.getCurrent() instanceof TwoButtonDialog && app.dialog.BaseDialog.getCurrent().isShowing()); i++) {
			d.pump(250);
		}
		// The product leaves the radio just as the user confirms it.
		product.ble().unregister();
		d.tapDialog(TwoButtonDialog.class, R.id.okTextView, 1000);

		// G7: never paired, so the user is asked to check the LED.
		assertSame(LedFlashingStep.class, d.step(LedFlashingStep.class, 60000));
		d.tap(R.id.productNotFlashingBlueTextView);
		assertSame(ProductHelpStep.class, d.step(ProductHelpStep.class, 2000));
		assertEquals("" + ErrorCode.ConnectionFail_Unknown.getDisplayCode(), ((TextView) d.view(R.id.errorCodeTextView)).getText().toString());

		// G20: back in range, retry pairs it and setup goes on to its Wi-Fi.
		product.ble().register();
		d.tap(R.id.retryPairingTextView);
		assertSame(WifiPasswordStep.class, d.step(WifiPasswordStep.class, 30000));
		assertTrue(((FragmentSetup<?>) d.screen()).viewModel.getSetupData().getPrimaryDevice().hasPaired());
	}
}
