package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import app.conduit.CcidListener;
import app.conduit.IotService;

import com.cyritro.gattoip.GoIPTransportType;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.voice.VoiceEnableTest;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.product.ProductCatalog;
import standin.product.ProductFirmware;

/**
 * Away from home: the app IoT-pairs a switch as it connects over the home's Wi-Fi; then the switch
 * is out of Bluetooth range and the phone off the home's Wi-Fi, and the app reaches it through the
 * cloud relay: its tile turns it on, and its network diagnostics show IoT connected (C6).
 */
@RunWith(RobolectricTestRunner.class)
public class AwayFromHomeTest {

    private final AppHarness app = new AppHarness();

    private void await(String what, long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            app.idle(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void reachedThroughTheRelay() throws Exception {
        AbstractDevice device = VoiceEnableTest.launchWithWifiSwitch(app);
        await("IoT-paired", 30000, () -> device.getConnection().hasIoTPaired());

        // The product, holding the app's cloud pairing, opens its end of the conduit of the CCID
        // and proof of work the app stored for it.
        ProductFirmware standIn = AppHarness.standIn(device);
        IotService iot = DeviceManager.getInstance().getGoIpManager().getIotManager();
        String pairingId = device.getConnection().getPairingId();
        CcidListener.PairSlot slot = iot.loadEntry(iot.findUuid(pairingId), pairingId);
        standIn.openConduit(slot.ccid.getValue(), slot.pow.getWork());

        // Away from home: the switch is out of the radio's range and off the phone's network.
        standIn.ble().unregister();
        standIn.wifi().stop();
        // The phone leaves the home's Wi-Fi, then mobile data comes up: the app's discovery looks for the home's products anew.
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle(500);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("connected over the relay", 60000, () -> device.getConnection().isInitializedVia(GoIPTransportType.IOT));
        // The dashboard's tile shows it reachable: its on/off icon, no unreachable mark.
        app.waitFor(R.id.viewProductType, 5000);
        assertNotEquals(View.VISIBLE, app.main.get().findViewById(R.id.reachabilityImageView).getVisibility());

        app.tap(R.id.thumbnailImageView);
        await("switched on", 10000, () -> Boolean.TRUE.equals(standIn.product().database().find(ProductCatalog.SWITCH, ProductCatalog.ON).value()));

        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);
        app.tapTop(R.id.networkDiagnosticsRelativeLayout);
        assertEquals(app.main.get().getString(R.string.connected), ((TextView) app.top(R.id.iotConnectedTextView)).getText().toString());
        assertEquals(app.main.get().getString(R.string.yes), ((TextView) app.top(R.id.iotPairedTextView)).getText().toString());
    }
}
