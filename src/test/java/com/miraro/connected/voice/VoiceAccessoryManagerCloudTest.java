package com.miraro.connected.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.auth.AmazonAuthManager;
import app.auth.CloudAuthManager;
import app.colors.ProductType;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazonaws.auth.AWSSessionCredentials;
import com.cyritro.gattoip.P_GoIPUtils;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Switch;
import com.miraro.connected.main.ActivityMain;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.AppCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class VoiceAccessoryManagerCloudTest {

    private final List<String> outcomes = new CopyOnWriteArrayList<>();

    private final VoiceAccessoryManager.ResultCallback result = new VoiceAccessoryManager.ResultCallback() {
        public void onSuccess() { outcomes.add("success"); }
        public void onError(String error) { outcomes.add("error " + error); }
    };

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String awaitOutcome() throws InterruptedException {
        await(() -> !outcomes.isEmpty());
        return outcomes.remove(0);
    }

    @Test
    public void accessorySavedForTheUserIsListedAndRemoved() throws Exception {
        AppCloudStandIn cloud = AppCloudStandIn.shared();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        setStatic(ActivityMain.class, "activityRef", new WeakReference<Context>(main));
        setStatic(CloudAuthManager.class, "instance", null);
        setStatic(AmazonAuthManager.class, "instance", null);
        setStatic(VoiceAccessoryManager.class, "instance", null);
        DeviceManager.init();
        DeviceRegistry.getInstance().init();

        // Sign in with Amazon; the cloud is told the session's secret so it checks signatures in full.
        AmazonAuthManager.getInstance().authorize(new AmazonAuthManager.AuthListener() {
            public void onCancel(AuthCancellation c) { outcomes.add("cancel"); }
            public void onError(AuthError e) { outcomes.add("error"); }
            public void onSuccess() { outcomes.add("success"); }
        });
        assertEquals("success", awaitOutcome());
        AtomicReference<AWSSessionCredentials> creds = new AtomicReference<>();
        CloudAuthManager.getInstance().getAmazonCredentials(new CloudAuthManager.CredentialsCallback() {
            public void onCredentialsReceived(AWSSessionCredentials c) { creds.set(c); }
            public void onError() { }
        });
        await(() -> creds.get() != null);
        cloud.trust(creds.get().getAWSAccessKeyId(), creds.get().getAWSSecretKey());
        String userId = P_GoIPUtils.toHexString(MessageDigest.getInstance("SHA-1")
                .digest(AmazonAuthManager.getInstance().getEmail().getBytes(StandardCharsets.UTF_8)));

        // The user's voice record (after the internet check).
        VoiceAccessoryManager voice = VoiceAccessoryManager.getInstance();
        AtomicReference<VoiceUser> user = new AtomicReference<>();
        voice.withUser(new VoiceAccessoryManager.UserCallback() {
            public void onUserLoaded(VoiceUser u) { user.set(u); }
            public void onError(String msg) { outcomes.add("user error " + msg); }
        });
        await(() -> user.get() != null || !outcomes.isEmpty());
        assertTrue(outcomes.toString(), user.get() != null && user.get().getLtpk().matches("[0-9A-Fa-f]{64}"));

        // Save an accessory: it is listed for the user, and Home Graph is asked to resync.
        Switch porch = new Switch(DeviceManager.getInstance().getOrCreateDevice("AA:00:00:00:00:31", ProductType.Switch, "k31"));
        DeviceRecord record = new DeviceRecord().setDeviceId(voice.computeAccessoryId(porch)).setUserId(userId)
                .setCId(user.get().getCId()).setLtpk(user.get().getLtpk()).setCLtpk("0A0B").setCcId("0C0D")
                .setPow("0E0F").setModel("IDEV0001").setName("Porch").setVersion("1.0.0");
        voice.saveAccessoryAsync(record, true, result);
        assertEquals("success", awaitOutcome());
        await(() -> cloud.voice().syncRequestsOf(userId) > 0);
        AtomicReference<List<DeviceRecord>> listed = new AtomicReference<>();
        voice.loadAccessories(new VoiceAccessoryManager.AccessoryListCallback() {
            public void onAccessoriesLoaded(List<DeviceRecord> list) { listed.set(list); }
            public void onError(String error) { outcomes.add("list error " + error); }
        });
        await(() -> listed.get() != null);
        assertEquals(1, listed.get().size());
        assertEquals("Porch", listed.get().get(0).getName());
        assertEquals(record.getDeviceId(), listed.get().get(0).getDeviceId());

        // Logging out of voice removes the user's accessories.
        voice.logout(result);
        assertEquals("success", awaitOutcome());
        assertTrue(cloud.voice().accessoriesOf(userId).isEmpty());
    }
}
