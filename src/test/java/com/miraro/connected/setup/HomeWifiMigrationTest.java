package com.miraro.connected.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductFirmware;
import standin.product.StandInProducts;

/**
 * Dashboard overflow, "move home to a new Wi-Fi": the products picked are reconnected over BLE
 * and given the network chosen from their scan with its password; nothing picked is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWifiMigrationTest {

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	@Test
	public void movesThePickedProductToTheNewNetwork() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		AppHarness.pairIntoHome("socket");
		ProductFirmware product = StandInProducts.running().get(0);
		d.launch();
		assertSame(FragmentHome.class, d.step(FragmentHome.class, 10000));

		ActivityMain main = d.harness.main.get();
		main.findViewById(R.id.overflowButton).performClick();
		d.pump(1000);
		String item = main.getResources().getStringArray(R.array.overflow_menu_dashboard)[1];
		findText(main.getWindow().getDecorView(), item).performClick();
		assertSame(WifiMigrationSetup.class, d.step(WifiMigrationSetup.class, 3000));

		d.tap(R.id.SLRightTopbarOptionTextView);
		assertSame("nothing picked", WifiMigrationSetup.class, d.step(WifiMigrationSetup.class, 0));
		d.tapItem(R.id.productListRecyclerView, 0);
		d.tap(R.id.SLRightTopbarOptionTextView);

		assertSame(WifiNetworkStep.class, d.step(WifiNetworkStep.class, 30000));
		View row = null;
		for (int t = 0; t < 40 && row == null; t++) {
			d.pump(250);
			row = findText(d.screen().getView(), "StandInNet");
		}
		org.junit.Assert.assertNotNull(d.harness.shownTexts(), row);
		while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
		SetupDriver.clickable(row).performClick();
		d.pump(1000);
		assertSame(WifiPasswordStep.class, d.step(WifiPasswordStep.class, 3000));
		d.type(R.id.passwordEditText, "new-pass");
		d.done(R.id.passwordEditText);

		for (int t = 0; t < 60 && !"StandInNet".equals(product.wifiSsid()); t++) d.pump(500);
		assertEquals("StandInNet", product.wifiSsid());
		assertSame(FragmentHome.class, d.step(FragmentHome.class, 30000));
		assertTrue(product.isOnWifi());
	}
}
