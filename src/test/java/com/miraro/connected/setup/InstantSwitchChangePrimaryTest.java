package com.miraro.connected.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.NavigationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * Job G24: an instant switch controls the bottom socket of an outlet on Wi-Fi. Edit product › the
 * switch › its primary › change product › the outlet's top socket: the outlet's master info then
 * gives the switch to the top socket's service, and the flow returns to Edit product.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantSwitchChangePrimaryTest {

	private static final String KEY = "4A:17:00:00:00:09";

	@Test
	public void changePrimaryToTheOutletsOtherSocket() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		List<AbstractDevice> halves = AppHarness.pairIntoHome("outlet");
		AccessoryDatabase db = AppHarness.standIn(halves.get(0)).product().database();
		List<AccessoryDatabase.Service> sockets = db.services(ProductCatalog.OUTLET);
		ProductCatalog.addSecondary(db, KEY, sockets.get(1).iid);
		AppHarness.joinWifi(halves.get(0));
		d.launch();
		d.harness.waitFor(R.id.viewProductType, 15000);
		AppHarness.awaitWifi(halves.get(0));
		AppHarness.dropPairingCopies();
		AbstractDevice top = DeviceRegistry.getInstance().getCurrentHome().devicesList().stream()
				.filter(h -> h.getClass() == halves.get(0).getClass()).findFirst().get();
		awaitEligible(d, top);

		// The last tile is the bottom socket: Edit product › its instant switch › its primary.
		for (int i = 0; i < 40 && d.harness.shownTexts().split(top.getName(), -1).length < 3; i++) {
			d.pump(250);
		}
		d.harness.tapText(top.getName());
		d.harness.tapTop(R.id.overflowButton);
		d.harness.tapTop(R.id.editProductRelativeLayout);
		String name = top.getName() + " " + d.app.getString(R.string.instant_switch);
		for (int i = 0; i < 50 && !d.harness.shownTexts().contains(name); i++) {
			d.pump(200);
		}
		d.harness.tapText(name);
		// Opening the outlet read its secondaries again: the change is offered once they are in.
		awaitEligible(d, top);
		d.harness.tapTop(R.id.primaryRelativeLayout);
		assertSame(ChangePrimarySetup.class, d.step(ChangePrimarySetup.class, 15000));
		assertTrue("the change is offered", d.view(R.id.changeProductTextView).isShown());
		d.tap(R.id.changeProductTextView);
		assertSame(ChooseMasterSetup.class, d.step(ChooseMasterSetup.class, 15000));
		RecyclerView list = (RecyclerView) d.view(R.id.productListRecyclerView);
		assertEquals(1, list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cellLinearLayout).performClick();
		d.pump(300);

		// The top socket already shares the outlet, so its service is written as the switch's master.
		assertSame(SetupCompleteStep.class, d.step(SetupCompleteStep.class, 15000));
		Value master = MessagePack.newDefaultUnpacker((byte[]) db.find(ProductCatalog.SECONDARY, ProductCatalog.SECONDARY_MASTER).value()).unpackValue();
		assertEquals(sockets.get(0).iid, master.asArrayValue().get(0).asMapValue().map().get(ValueFactory.newInteger(2)).asIntegerValue().toLong());
		d.tap(R.id.okImDoneTextView);
		assertEquals("FragmentEditProduct", String.valueOf(NavigationController.getInstance().getCurrentFragment()));
	}

	/** Until the socket can be an instant switch's primary: on Wi-Fi, its secondaries read. */
	private static void awaitEligible(SetupDriver d, AbstractDevice socket) throws Exception {
		for (int i = 0; i < 80 && socket.checkSecondaryEligibility(false) != AbstractDevice.PairingEligibility.Eligible; i++) {
			d.pump(250);
		}
	}
}
