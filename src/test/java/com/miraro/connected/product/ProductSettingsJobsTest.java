package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.NavigationController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;
import standin.product.StandInProduct;

/**
 * More settings of a switch from Edit product: a custom photo from the library, cropped (C2); moving
 * it to a new room, and a new room without a name refused (C4); its network status (C6); resetting
 * its energy counter on the product (C8).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSettingsJobsTest {

    @Test
    public void productSettings() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> devices = AppHarness.pairIntoHome("switch");
        StandInProduct standIn = AppHarness.standIn(devices.get(0)).product();
        devices.get(0).getConnection().setBleAllowed(true);
        devices.get(0).getConnection().onInitialized();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        AbstractDevice device = home.findDevice(devices.get(0).getAddress());
        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);

        // C2: product image › library › crop › Use photo › no photo sync: saved as the product's image.
        File image = new File(app.main.get().getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        File saved = new File(app.main.get().getFilesDir(), device.getRectangleImageName());
        long stamp = device.getRectangleTimestamp();
        app.tapTop(R.id.productImageView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.photoLibraryLinearLayout).performClick();
        app.idle(500);
        ShadowActivity activity = shadowOf(app.main.get());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        Thread.sleep(250);
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        app.idle(800);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentCropPhoto);
        app.tapTop(R.id.usePhotoButton);
        app.tapTop(R.id.dontWantToSyncPhotosTextView);
        assertTrue(saved.exists());
        assertNotEquals(stamp, device.getRectangleTimestamp());
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);

        // C4: room › Create new: no name is refused; "Garage" is made, picked and holds the product.
        app.tapTop(R.id.roomNameRelativeLayout);
        app.tapTop(R.id.createNewTextView);
        app.tapTop(R.id.rightOptionText);
        assertEquals(app.main.get().getString(R.string.give_room_name), ShadowToast.getTextOfLatestToast());
        ((EditText) app.top(R.id.nameEditText)).setText("Garage");
        app.tapTop(R.id.rightOptionText);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSelectRoom);
        app.tapTop(R.id.rightOptionText);
        DeviceGroup room = home.findGroupContaining(GroupType.Room, device);
        assertEquals("Garage", room.getName());
        assertTrue(home.findGroupByName(AppHarness.ROOM, GroupType.Room).getDeviceIds().isEmpty());
        assertEquals("Garage", ((TextView) app.top(R.id.roomNameTextView)).getText().toString());
        assertTrue(EditProductJobsTest.savedHomes().contains("Garage"));

        // C6: network status of a product reached over Bluetooth only.
        app.tapTop(R.id.networkDiagnosticsRelativeLayout);
        String notConnected = app.main.get().getString(R.string.not_connected);
        assertEquals(notConnected, ((TextView) app.top(R.id.wifiConnectedTextView)).getText().toString());
        assertEquals(notConnected, ((TextView) app.top(R.id.iotConnectedTextView)).getText().toString());
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);

        // C8: energy usage › reset › confirm: the product's counters are cleared.
        AccessoryDatabase db = standIn.database();
        AccessoryDatabase.Characteristic energy = db.find(ProductCatalog.POWER, ProductCatalog.POWER_ENERGY);
        db.set(energy, 12.5);
        app.tapTop(R.id.energyUsageRelativeLayout);
        app.tapTop(R.id.resetEnergyUsageTextView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(2000);
        assertEquals(0.0, ((Number) energy.value()).doubleValue(), 0.0);
        assertTrue(device.getLastEnergyUsageReset() > 0);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);
    }
}
