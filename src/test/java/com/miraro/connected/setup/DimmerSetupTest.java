package com.miraro.connected.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductCatalog;
import standin.product.ProductFirmware;
import standin.product.StandInProduct;
import standin.product.StandInProducts;

/**
 * Jobs G12, G16: a dimmer whose radio image is older than the app's bundled one is set up: once on
 * Wi-Fi the app offers the update and sends it (OTA to the stand-in); later the user trims it for
 * a CFL bulb (dimming test, not flashing, brightening test, smooth), and the dimmer holds the CFL
 * low and high levels. Registered before, it skips setup's registration step.
 */
@RunWith(RobolectricTestRunner.class)
public class DimmerSetupTest {

	@Test
	public void dimmerIsUpdatedAndTrimmedDuringSetup() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		System.setProperty("standin.products.firmware", "2.0.0");
		System.setProperty("standin.products.externalFirmware", "1.9.1");
		ProductFirmware product = StandInProducts.start(ProductCatalog.Type.fromSetting("dimmer"), 1, "host");
		registeredBefore(String.valueOf(product.product().database().find(StandInProduct.CHAR_SERIAL_NUMBER).value()));
		d.addFirstProduct(3);
		assertEquals("Dimmer", ((FragmentSetup<?>) d.screen()).viewModel.getSetupData().getProductType().name());
		assertSame(SetupModeSetup.class, d.step(SetupModeSetup.class, 2000));
		d.tap(R.id.setupOneLinearLayout);
		assertSame(PairingTutorialSetup.class, d.step(PairingTutorialSetup.class, 2000));
		d.tap(R.id.continueTextView);
		d.tapDialog(TwoButtonDialog.class, R.id.okTextView, 15000);
		assertSame(WifiPasswordStep.class, d.step(WifiPasswordStep.class, 30000));
		d.type(R.id.passwordEditText, "secret99");
		d.done(R.id.passwordEditText);

		// G12: the radio image 1.9.1 against the bundled 2.0.0: the update is offered and sent.
		assertSame(FirmwareUpdateController.class, d.step(FirmwareUpdateController.class, 30000));
		d.tap(R.id.startUpdateTextView);
		assertSame(NameProductStep.class, d.step(NameProductStep.class, 30000));
		assertEquals("2.0.0", product.externalFirmware());

		d.tap(R.id.SLRightTopbarOptionTextView);
		d.tap(R.id.SLRightTopbarOptionTextView);
		assertSame(RoomNameController.class, d.step(RoomNameController.class, 2000));
		d.type(R.id.nameEditText, "Den");
		d.tap(R.id.SLRightTopbarOptionTextView);

		// G16: CFL bulb, both tests run on the dimmer, the transition was smooth.
		assertSame(DimLevelSetupFlow.class, d.step(DimLevelSetupFlow.class, 2000));
		d.tap(R.id.cflLinearLayout);
		d.tap(R.id.rightOptionText);
		d.tap(R.id.startTestingTextView);
		waitFor(d, R.id.noItsNotFlashingTextView);
		d.tap(R.id.noItsNotFlashingTextView);
		d.tap(R.id.startTestingTextView);
		waitFor(d, R.id.yesItWasSmoothTextView);
		d.tap(R.id.yesItWasSmoothTextView);
		waitFor(d, R.id.rightOptionText);
		MessageUnpacker levels = MessagePack.newDefaultUnpacker((byte[]) product.product().database().find(ProductCatalog.DIMMER, ProductCatalog.DIMMER_CONFIGURABLES).value());
		levels.unpackArrayHeader();
		assertEquals(new HashSet<>(Arrays.asList(15, 75)), new HashSet<>(Arrays.asList(levels.unpackInt(), levels.unpackInt())));
		d.tap(R.id.rightOptionText);

		// Registered before, as the registration service answers: no registration step; the home,
		// and no scheduling lock-out (the product holds only the app's own pairing).
		assertSame(FragmentHome.class, d.step(FragmentHome.class, 15000));
		d.pump(2000);
		assertSame(FragmentHome.class, d.screen().getClass());
	}

	/** The registration service records this serial number, as the registration form posts it. */
	private static void registeredBefore(String serial) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("cloud.base.url") + "/app/registration/registerUser.php").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.getOutputStream().write(("first_name=Ada&last_name=Lovelace&email=ada%40example.com&product=Dimmer&serial=" + serial).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, http.getResponseCode());
	}

	/** Waits up to 20 s for the trimming step showing this view (the tests sweep the dimmer first). */
	private static void waitFor(SetupDriver d, int id) throws Exception {
		for (int i = 0; i < 80 && (d.screen().getView() == null || d.screen().getView().findViewById(id) == null); i++) {
			d.pump(250);
		}
		// the app's navigation drops a second screen change within 200 ms
		d.pump(300);
	}
}
