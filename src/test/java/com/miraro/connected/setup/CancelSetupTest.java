package com.miraro.connected.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.dialog.BaseDialog;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductCatalog;
import standin.product.StandInProducts;

/**
 * Backing out of the initial setup after pairing a product: past the first step the cancel dialog
 * asks, and confirming drops the product and starts again from the welcome screen, saving nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelSetupTest {

	@Test
	public void cancellingAfterPairingForgetsTheProductAndRestartsFromWelcome() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		StandInProducts.start(ProductCatalog.Type.fromSetting("socket"), 1, "host");
		d.addFirstProduct(1);
		d.tapDialog(TwoButtonDialog.class, R.id.okTextView, 15000);
		assertSame(WifiPasswordStep.class, d.step(WifiPasswordStep.class, 30000));
		assertFalse(DeviceManager.getInstance().getDevicesOfType(null).isEmpty());

		for (int i = 0; i < 20 && !(BaseDialog.getCurrent() instanceof TwoButtonDialog && BaseDialog.getCurrent().isShowing()); i++) {
			d.screen().onBackPressed();
			d.pump(700);
		}
		d.tapDialog(TwoButtonDialog.class, R.id.okTextView, 1000);

		assertSame(WelcomeSetup.class, d.step(WelcomeSetup.class, 5000));
		assertTrue(DeviceManager.getInstance().getDevicesOfType(null).isEmpty());
		assertFalse(DeviceRegistry.getInstance().isDataValid());
	}
}
