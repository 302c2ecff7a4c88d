package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.colors.DeviceCategory;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.NavigationController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.StandInProduct;

/**
 * Product settings of a switch, from its screen's overflow menu: category (C3), information and
 * identify (C5).
 */
@RunWith(RobolectricTestRunner.class)
public class EditProductJobsTest {

    @Test
    public void editProduct() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> devices = AppHarness.pairIntoHome("switch");
        StandInProduct standIn = AppHarness.standIn(devices.get(0)).product();
        devices.get(0).getConnection().setBleAllowed(true);
        devices.get(0).getConnection().onInitialized();
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        AbstractDevice device = home.findDevice(devices.get(0).getAddress());

        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);

        // C3: the fan category.
        app.tapTop(R.id.fanRelativeLayout);
        assertEquals(DeviceCategory.fromLegacyIndex(1), device.getProductType());

        // C5: information, then identify blinks the product.
        app.tapTop(R.id.productInformationRelativeLayout);
        int identified = standIn.identifyCount();
        app.tapTop(R.id.identifyTextView);
        app.idle(2000);
        assertTrue(standIn.identifyCount() > identified);
    }
}
