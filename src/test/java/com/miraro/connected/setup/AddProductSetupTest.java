package com.miraro.connected.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.main.FragmentHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductCatalog;
import standin.product.ProductFirmware;
import standin.product.StandInProducts;

/**
 * A new user's first run with a switch waiting in pairing mode: onboarding without cloud sync, the
 * kind of product and its tutorial, the BLE search and identify, pairing, Wi-Fi with the phone's
 * network and its password, name, photo, room and registration; setup ends on the home with the
 * product saved in its room and joined to the Wi-Fi network it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class AddProductSetupTest {

	@Test
	public void firstRunPairsASwitchOntoWifiAndSavesItInItsRoom() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		ProductFirmware product = StandInProducts.start(ProductCatalog.Type.fromSetting("switch"), 1, "host");
		d.launch();

		assertSame(WelcomeSetup.class, d.step(WelcomeSetup.class, 2000));
		d.tap(R.id.getStartedTextView);
		// Every prerequisite is met, so the flow goes straight to the cloud restore choice: skip it.
		assertSame(HomeSyncSetup.class, d.step(HomeSyncSetup.class, 2000));
		d.tap(R.id.doNotSyncHomeDataTextView);
		assertSame(HomeLocationSetup.class, d.step(HomeLocationSetup.class, 2000));
		d.tap(R.id.doNotAddMyHomeLocationTextView);

		assertSame(ProductChoiceStep.class, d.step(ProductChoiceStep.class, 2000));
		d.tap(R.id.addMyProductTextView);
		assertSame(DeviceTypeStep.class, d.step(DeviceTypeStep.class, 2000));
		d.tapItem(R.id.productListRecyclerView, 0);
		assertEquals("Switch", ((FragmentSetup<?>) d.screen()).viewModel.getSetupData().getProductType().name());
		assertSame(TutorialSetup.class, d.step(TutorialSetup.class, 2000));
		d.tap(R.id.yesImReadyTextView);

		// The BLE search finds the one switch and identifies it; the user confirms it is theirs.
		assertSame(LookingForProductsStep.class, d.step(LookingForProductsStep.class, 2000));
		d.tapDialog(TwoButtonDialog.class, R.id.okTextView, 15000);

		// Pairing, then the product's own Wi-Fi scan finds the phone's network: its password is asked.
		assertSame(WifiPasswordStep.class, d.step(WifiPasswordStep.class, 30000));
		assertTrue(((FragmentSetup<?>) d.screen()).viewModel.getSetupData().getPrimaryDevice().hasPaired());
		d.done(R.id.passwordEditText);
		assertSame("an empty password is refused", WifiPasswordStep.class, d.step(WifiPasswordStep.class, 0));
		d.type(R.id.passwordEditText, "secret99");
		d.done(R.id.passwordEditText);

		assertSame(NameProductStep.class, d.step(NameProductStep.class, 30000));
		assertEquals("StandInNet", product.wifiSsid());
		assertTrue(product.isOnWifi());
		d.type(R.id.nameEditText, "Desk Lamp");
		d.tap(R.id.SLRightTopbarOptionTextView);
		assertSame(PhotoSelectStep.class, d.step(PhotoSelectStep.class, 2000));
		d.tap(R.id.SLRightTopbarOptionTextView);
		assertSame(RoomNameController.class, d.step(RoomNameController.class, 2000));
		d.type(R.id.nameEditText, "Office");
		d.tap(R.id.SLRightTopbarOptionTextView);

		assertSame(RegistrationStep.class, d.step(RegistrationStep.class, 2000));
		d.tap(R.id.skipRegisteringProductTextView);

		// The home, and no scheduling lock-out: the product holds only the app's own pairing.
		assertSame(FragmentHome.class, d.step(FragmentHome.class, 15000));
		d.pump(2000);
		assertSame(FragmentHome.class, d.screen().getClass());
		assertTrue(DeviceRegistry.getInstance().isDataValid());
		DeviceGroup room = DeviceRegistry.getInstance().getCurrentHome().findGroupByName("Office", GroupType.Room);
		assertNotNull(room);
		assertEquals(1, room.getDevices().size());
		AbstractDevice saved = room.getDevices().get(0);
		assertEquals("Desk Lamp", saved.getDisplayName());
	}
}
