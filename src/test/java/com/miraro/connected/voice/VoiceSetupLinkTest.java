package com.miraro.connected.voice;

import static com.miraro.connected.voice.VoiceEnableTest.screen;
import static com.miraro.connected.voice.VoiceEnableTest.userId;
import static com.miraro.connected.voice.VoiceEnableTest.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.BaseDialog;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.settings.SettingsDrawerTest;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.setup.NameProductStep;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.product.ProductCatalog;
import standin.product.ProductFirmware;
import standin.product.StandInProducts;

/**
 * K7: with voice control on, a switch added through Drawer › Add product is linked at setup's end:
 * the product takes the voice user's pairing and the voice cloud gets its record, named as set up
 * (the home's switch reached over Bluetooth only stays unlinked).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSetupLinkTest {

    private final AppHarness app = new AppHarness();

    /** Runs the main looper task by task against the real clock (the pairing screen animates without end). */
    private void pump(long ms) throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        head.setAccessible(true);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Message m = (Message) head.get(Looper.getMainLooper().getQueue());
            if (m == null || m.getWhen() > SystemClock.uptimeMillis() + 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private Class<?> step(Class<?> expected, long ms) throws Exception {
        Class<?> shown = null;
        for (long t = 0; t <= ms && shown != expected; t += 250) {
            pump(250);
            Object top = com.miraro.connected.main.NavigationController.getInstance().getCurrentFragment();
            shown = top.getClass();
            if (top instanceof FragmentSetup) {
                Field model = FragmentSetup.class.getDeclaredField("viewModel");
                model.setAccessible(true);
                shown = model.get(top).getClass();
            }
        }
        return shown;
    }

    private View view(int id) {
        return com.miraro.connected.main.NavigationController.getInstance().getCurrentFragment().getView().findViewById(id);
    }

    private void tap(int id) throws Exception {
        view(id).performClick();
        pump(1000);
    }

    private static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    @Test
    public void productAddedWhileVoiceIsOnIsLinked() throws Exception {
        AppHarness.startStandIns();
        // A switch the app reaches over Bluetooth only, which voice control can't link.
        List<AbstractDevice> home = AppHarness.pairIntoHome("switch");
        home.get(0).getConnection().setBleAllowed(true);
        home.get(0).getConnection().onInitialized();
        Application context = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("StandInNet");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.launch();
        assertEquals(FragmentHome.class, waitScreen(app, FragmentHome.class, 15000));

        // Voice control on, with no product linked.
        VoiceEnableTest.signIn(app);
        assertEquals(FragmentNoProductsLinked.class, waitScreen(app, FragmentNoProductsLinked.class, 10000));
        String userId = userId();
        assertTrue(AppHarness.appCloud().voice().accessoriesOf(userId).isEmpty());
        app.tapTop(R.id.cancelSetupTextView);
        VoiceEnableTest.back(app);
        assertEquals(FragmentHome.class, screen());

        // Drawer › Add product: a switch, paired, on Wi-Fi, named.
        ProductFirmware product = StandInProducts.start(ProductCatalog.Type.SWITCH, 2, "host");
        Thread.sleep(250);
        SettingsDrawerTest.openDrawer(app);
        Thread.sleep(250);
        SettingsDrawerTest.tap(app, R.id.addProductRelativeLayout);
        step(com.miraro.connected.setup.DeviceTypeStep.class, 3000);
        RecyclerView list = (RecyclerView) view(R.id.productListRecyclerView);
        pump(300);
        clickable(list.findViewHolderForAdapterPosition(0).itemView).performClick();
        pump(1000);
        step(com.miraro.connected.setup.TutorialSetup.class, 2000);
        tap(R.id.yesImReadyTextView);
        for (long t = 0; t < 15000 && !(BaseDialog.getCurrent() instanceof TwoButtonDialog && BaseDialog.getCurrent().isShowing()); t += 250) {
            pump(250);
        }
        BaseDialog.getCurrent().findViewById(R.id.okTextView).performClick();
        pump(1000);
        assertEquals(com.miraro.connected.setup.WifiPasswordStep.class, step(com.miraro.connected.setup.WifiPasswordStep.class, 30000));
        ((TextView) view(R.id.passwordEditText)).setText("secret99");
        ((TextView) view(R.id.passwordEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        pump(1000);
        assertEquals(NameProductStep.class, step(NameProductStep.class, 30000));
        ((TextView) view(R.id.nameEditText)).setText("Desk Lamp");
        tap(R.id.SLRightTopbarOptionTextView);
        step(com.miraro.connected.setup.PhotoSelectStep.class, 2000);
        tap(R.id.SLRightTopbarOptionTextView);
        step(com.miraro.connected.setup.RoomNameController.class, 2000);
        tap(R.id.roomRelativeLayout);
        tap(R.id.SLRightTopbarOptionTextView);
        step(com.miraro.connected.setup.RegistrationStep.class, 2000);
        tap(R.id.skipRegisteringProductTextView);

        // Setup's end links it.
        List<JSONObject> records = AppHarness.appCloud().voice().accessoriesOf(userId);
        for (long t = 0; t < 30000 && records.isEmpty(); t += 250) {
            pump(250);
            records = AppHarness.appCloud().voice().accessoriesOf(userId);
        }
        assertEquals(1, records.size());
        assertEquals("Desk Lamp", records.get(0).getString("name"));
        assertTrue(product.product().controllers().containsKey(records.get(0).getString("c_id")));
    }
}
