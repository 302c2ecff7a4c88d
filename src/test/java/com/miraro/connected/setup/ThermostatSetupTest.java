package com.miraro.connected.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import app.dialog.BaseDialog;
import app.dialog.TimePickerDialog;
import app.dialog.TwoButtonDialog;

import com.cyritro.ui.view.IDevNumberPicker;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.main.FragmentHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductCatalog;
import standin.product.ProductFirmware;
import standin.product.StandInProducts;

/**
 * Jobs G15, G17: a thermostat is set up; the user keeps three of the four suggested schedules
 * (skipping "leave for work") and registers it with their name and store; the thermostat then holds
 * those three schedules and the cloud's registration records hold the user's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatSetupTest {

	@Test
	public void thermostatIsUpdatedScheduledAndRegisteredDuringSetup() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		ProductFirmware product = StandInProducts.start(ProductCatalog.Type.fromSetting("thermostat"), 1, "host");
		d.addFirstProduct(6);
		assertEquals("Thermostat", ((FragmentSetup<?>) d.screen()).viewModel.getSetupData().getProductType().name());
		d.tapDialog(TwoButtonDialog.class, R.id.okTextView, 15000);
		assertSame(WifiPasswordStep.class, d.step(WifiPasswordStep.class, 30000));
		d.type(R.id.passwordEditText, "secret99");
		d.done(R.id.passwordEditText);

		assertSame(NameProductStep.class, d.step(NameProductStep.class, 30000));
		d.type(R.id.nameEditText, "Hall Thermostat");
		d.tap(R.id.SLRightTopbarOptionTextView);
		d.tap(R.id.SLRightTopbarOptionTextView);
		assertSame(RoomNameController.class, d.step(RoomNameController.class, 2000));
		d.type(R.id.nameEditText, "Hall");
		d.tap(R.id.SLRightTopbarOptionTextView);

		// G15: wake up (8:00), skip leaving, home (5:30 PM), bed (10:00 PM), then the summary.
		assertSame(ThermostatScheduleSetup.class, d.step(ThermostatScheduleSetup.class, 2000));
		d.tap(R.id.addMyProductTextView);
		d.tap(R.id.SLRightTopbarOptionTextView);
		d.tap(R.id.skipCreatingThisScheduleTextView);
		// Home moves to 12:30 PM; going on to bed and back reloads the kept entry, which is saved again.
		d.tap(R.id.timeRelativeLayout);
		((IDevNumberPicker) BaseDialog.getCurrent().findViewById(R.id.hourNumberPicker)).setValue(12);
		d.tapDialog(TimePickerDialog.class, R.id.okTextView, 2000);
		d.tap(R.id.SLRightTopbarOptionTextView);
		d.screen().onBackPressed();
		d.pump(1000);
		d.tap(R.id.SLRightTopbarOptionTextView);
		d.tap(R.id.SLRightTopbarOptionTextView);
		assertTrue(d.screen() instanceof FragmentThermostatScheduleSummary);
		assertEquals("home at noon", 12, ((FragmentSetup<?>) d.screen()).viewModel.getSetupData().groupByDay().get(ThermostatScheduleSetup.ThermostatStep.WhenYouGetHomeFromWork).getHour());
		assertEquals(3, ((android.view.ViewGroup) d.view(R.id.thermostatScheduleLinearLayout)).getChildCount());
		d.tap(R.id.okLooksGoodTextView);

		// G17: the user's details and store go to the registration service.
		assertSame(RegistrationStep.class, d.step(RegistrationStep.class, 2000));
		d.type(R.id.firstNameEditText, "Ada");
		d.type(R.id.lastNameEditText, "Lovelace");
		d.type(R.id.emailEditText, "ada@example.com");
		d.tap(R.id.purchaseLocationRelativeLayout);
		d.tapText("Best Buy");
		d.tap(R.id.rightOptionText);
		assertSame(RegistrationStep.class, d.step(RegistrationStep.class, 2000));
		d.tap(R.id.rightOptionText);

		assertSame(FragmentHome.class, d.step(FragmentHome.class, 20000));
		DeviceGroup room = DeviceRegistry.getInstance().getCurrentHome().findGroupByName("Hall", GroupType.Room);
		assertNotNull(room);
		AbstractDevice saved = room.getDevices().get(0);
		assertEquals("Hall Thermostat", saved.getDisplayName());
		Map<String, String> recorded = AppHarness.appCloud().registration().registration(saved.getConnection().getSerialNumber());
		assertNotNull("registered " + saved.getConnection().getSerialNumber(), recorded);
		assertEquals("Lovelace", recorded.get("last_name"));
		assertEquals("ada@example.com", recorded.get("email"));
		assertEquals("Best Buy", recorded.get("purchase_options"));

		d.pump(3000);
		// No scheduling lock-out: the product holds only the app's own pairing.
		assertSame(FragmentHome.class, d.screen().getClass());
		byte[] written = (byte[]) product.product().database().find(ProductCatalog.SCHEDULE_SERVICE, ProductCatalog.SCHEDULE).value();
		assertEquals(3, MessagePack.newDefaultUnpacker(written).unpackArrayHeader());
	}
}
