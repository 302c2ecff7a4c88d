package com.miraro.connected.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import app.colors.ErrorCode;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.instant_switch.FragmentISGetCloser;
import com.miraro.connected.instant_switch.FragmentISMorePairingInformation;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.settings.SettingsDrawerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductCatalog;
import standin.product.ProductFirmware;
import standin.product.StandInProducts;

/**
 * Jobs G21-G23: adding an instant switch to a home whose switch is on Wi-Fi. The primary choice's
 * "I don't see my product" and its pairing information, back to the choice (G21); the switch is
 * chosen while the instant switch is out of its range, so the switch reports it not near and the
 * "get closer" screen shows that code (G23); back in range, try again pairs them and setup
 * completes, the switch then listing the instant switch as its secondary (G22).
 */
@RunWith(RobolectricTestRunner.class)
public class InstantSwitchSetupTest {

	@Test
	public void instantSwitchPairsToTheSwitchAfterGettingCloser() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		AbstractDevice sw = AppHarness.pairIntoHome("switch").get(0);
		AppHarness.joinWifi(sw);
		ProductFirmware instant = StandInProducts.start(ProductCatalog.Type.fromSetting("instantswitch"), 2, "host");
		d.launch();
		AppHarness.awaitWifi(sw);
		AppHarness.dropPairingCopies();
		AbstractDevice primary = DeviceRegistry.getInstance().getCurrentHome().findDevice(sw.getAddress());
		for (int i = 0; i < 80 && primary.checkSecondaryEligibility(true) != AbstractDevice.PairingEligibility.Eligible; i++) {
			d.pump(250);
		}

		// Drawer › Add product.
		Thread.sleep(250);
		SettingsDrawerTest.openDrawer(d.harness);
		Thread.sleep(250);
		SettingsDrawerTest.tap(d.harness, R.id.addProductRelativeLayout);
		assertSame(DeviceTypeStep.class, d.step(DeviceTypeStep.class, 3000));
		d.tapItem(R.id.productListRecyclerView, 7);
		assertEquals("InstantSwitch", ((FragmentSetup<?>) d.screen()).viewModel.getSetupData().getProductType().name());
		if (d.step(TutorialSetup.class, 1000) == TutorialSetup.class) {
			d.tap(R.id.yesImReadyTextView);
		}
		// The search lists the one instant switch found.
		assertSame(ProductsStep.class, d.step(ProductsStep.class, 20000));
		d.pump(500);
		tapCell(d, 0);
		d.tapDialog(TwoButtonDialog.class, R.id.okTextView, 15000);
		assertSame(GoToLocationStep.class, d.step(GoToLocationStep.class, 30000));
		d.tap(R.id.okImThereTextView);
		assertSame(ChooseMasterSetup.class, d.step(ChooseMasterSetup.class, 2000));

		// G21: "I don't see my product" › more pairing information; back twice returns to the choice.
		d.tap(R.id.dontSeeYourProductTextView);
		assertSame(DontSeeProductSetup.class, d.step(DontSeeProductSetup.class, 2000));
		d.tap(R.id.morePairingInformationTextView);
		assertTrue(d.screen() instanceof FragmentISMorePairingInformation);
		// The page's toolbar back arrow, then the phone's back key.
		d.screen().onBackPressed();
		assertSame(DontSeeProductSetup.class, d.step(DontSeeProductSetup.class, 2000));
		d.screen().handleBack();
		assertSame(ChooseMasterSetup.class, d.step(ChooseMasterSetup.class, 2000));

		// G23: the instant switch is out of the switch's range: the switch reports it not near.
		// The list is posted to the main looper (LiveData.postValue), which the driver's pump leaves queued here.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		instant.ble().unregister();
		tapCell(d, 0);
		assertSame(InstantSwitchPairingStep.class, d.step(InstantSwitchPairingStep.class, 0));
		assertSame(InstantSwitchFailureStep.class, d.step(InstantSwitchFailureStep.class, 15000));
		assertTrue(d.screen() instanceof FragmentISGetCloser);
		assertEquals("" + ErrorCode.InstantSwitch_ProximityError.getDisplayCode(), ((TextView) d.view(R.id.errorCodeTextView)).getText().toString());

		// G22: back in range, try again pairs them and setup completes.
		instant.ble().register();
		d.tap(R.id.tryAgainTextView);
		assertSame(SetupCompleteStep.class, d.step(SetupCompleteStep.class, 15000));
		d.tap(R.id.okImDoneTextView);
		assertSame(FragmentHome.class, d.step(FragmentHome.class, 3000));
		// The switch now lists the instant switch as its own secondary.
		for (int i = 0; i < 20 && primary.getSecondaryPairing().getSecondaryStatuses().isEmpty(); i++) {
			d.pump(250);
		}
		assertSame(primary, primary.getSecondaryPairing().getSecondaryStatuses().get(0).findOwner());
	}

	/** Taps the cell of the only product listed. */
	private static void tapCell(SetupDriver d, int position) throws Exception {
		RecyclerView list = (RecyclerView) d.view(R.id.productListRecyclerView);
		assertEquals(1, list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cellLinearLayout).performClick();
		d.pump(300);
	}
}
