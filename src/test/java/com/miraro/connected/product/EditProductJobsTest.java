package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import app.colors.DeviceCategory;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.NavigationController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.product.StandInProduct;

/**
 * Product settings of a switch, from its screen's overflow menu: rename, and an empty name going
 * back to the default (C1), category (C3), information and identify (C5), delete (C14).
 */
@RunWith(RobolectricTestRunner.class)
public class EditProductJobsTest {

    /** The homes as DeviceRegistry saved them. */
    static String savedHomes() {
        return String.valueOf(RuntimeEnvironment.getApplication().getSharedPreferences("HOME_MANAGER", 0).getStringSet("HOME_SET", null));
    }

    @Test
    public void editProduct() throws Exception {
        AppHarness app = new AppHarness();
        List<AbstractDevice> devices = app.launchOnBle("switch");
        StandInProduct standIn = AppHarness.standIn(devices.get(0)).product();
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        AbstractDevice device = home.findDevice(devices.get(0).getAddress());

        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);

        // C3: the fan category.
        app.tapTop(R.id.fanRelativeLayout);
        assertEquals(DeviceCategory.fromLegacyIndex(1), device.getProductType());

        // C1: a new name is saved with the home; an empty one goes back to the default name.
        app.tapTop(R.id.nameTextView);
        ((EditText) app.top(R.id.nameEditText)).setText("Porch Lamp");
        app.tapTop(R.id.rightOptionText);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);
        assertEquals("Porch Lamp", device.getCustomNameLiveData().getValue());
        assertTrue(savedHomes(), savedHomes().contains("Porch Lamp"));
        app.tapTop(R.id.nameTextView);
        ((EditText) app.top(R.id.nameEditText)).setText("");
        app.tapTop(R.id.rightOptionText);
        assertFalse(savedHomes().contains("Porch Lamp"));
        assertEquals(device.getName(), device.getCustomNameLiveData().getValue());
        // A typed name that matches no suggestion keeps the product's image.
        String imageId = device.getRectangleImageId();
        app.tapTop(R.id.nameTextView);
        ((EditText) app.top(R.id.nameEditText)).setText("Porch Light");
        app.tapTop(R.id.rightOptionText);
        assertEquals("image id after saving a typed name", imageId, device.getRectangleImageId());

        // C5: information, then identify blinks the product.
        app.tapTop(R.id.productInformationRelativeLayout);
        int identified = standIn.identifyCount();
        app.tapTop(R.id.identifyTextView);
        app.idle(2000);
        assertTrue(standIn.identifyCount() > identified);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);

        // C14: delete, confirmed: the product leaves the home (saved) and its pairing.
        int controllers = standIn.controllerCount();
        app.tapTop(R.id.deleteProductRelativeLayout);
        app.tapTop(R.id.deleteProductTextView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(3000);
        assertNull(home.findDevice(device.getAddress()));
        assertFalse(savedHomes(), savedHomes().contains(device.getAddress()));
        assertTrue(standIn.controllerCount() < controllers);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentHome);
    }
}
