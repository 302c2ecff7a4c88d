package com.miraro.connected.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import app.auth.ApiGatewaySigner;
import app.auth.CloudAuthManager;
import app.colors.ProductType;

import com.amazonaws.auth.AWSSessionCredentials;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.Switch;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.PreferenceStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.cloud.AppCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerCloudTest {

    private final List<String> outcomes = new CopyOnWriteArrayList<>();

    private final SyncManager.SyncCallback callback = new SyncManager.SyncCallback() {
        public void onSuccess() { outcomes.add("success"); }
        public void onFailure() { outcomes.add("failure"); }
        public void onSkipped() { outcomes.add("skipped"); }
        public void onError(SyncManager.SyncError error) { outcomes.add("error " + error); }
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

    /** The synced home stays in the stored preferences otherwise, and later tests would start with it. */
    @After
    public void tearDown() {
        PreferenceStore.clearAll();
    }

    @Test
    public void homeSyncedUpComesBackAfterLocalResetAndResetClearsTheCloud() throws Exception {
        AppCloudStandIn cloud = AppCloudStandIn.shared();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        setStatic(ActivityMain.class, "activityRef", new WeakReference<Context>(main));
        setStatic(CloudAuthManager.class, "instance", null);
        setStatic(SyncManager.class, "instance", null);
        setStatic(DeviceRegistry.class, "instance", null);
        DeviceManager.init();
        DeviceRegistry registry = DeviceRegistry.getInstance();
        registry.init();

        // Sign in (the sign-in stand-in signs in the local user) and let the cloud know the
        // session's secret, so it checks every request's signature in full.
        CloudAuthManager auth = CloudAuthManager.getInstance();
        auth.startSignInFlow(false);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, started.intent).create().get();
        auth.onActivityResult(9001, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        await(() -> auth.getIdentityId() != null);
        String identity = auth.getIdentityId();
        AtomicReference<AWSSessionCredentials> creds = new AtomicReference<>();
        auth.getGoogleCredentials(new CloudAuthManager.CredentialsCallback() {
            public void onCredentialsReceived(AWSSessionCredentials c) { creds.set(c); }
            public void onError() { }
        });
        await(() -> creds.get() != null);
        cloud.trust(creds.get().getAWSAccessKeyId(), creds.get().getAWSSecretKey());

        // A home with a product, synced up.
        Home home = registry.getCurrentHome();
        home.setName("Lake House");
        home.addDevice(new Switch(DeviceManager.getInstance().getOrCreateDevice("AA:00:00:00:00:11", ProductType.Switch, "k1")));
        registry.setDataValid(true);
        String uuid = home.getUuid();
        SyncManager sync = SyncManager.getInstance();
        sync.setLoggedIn(true);
        sync.sync(callback, true);
        assertEquals("success", awaitOutcome());
        JSONObject stored = cloud.sync().account(identity);
        assertEquals("Lake House", stored.getJSONObject("homeData").getString("name"));
        assertEquals(uuid, stored.getJSONObject("homeServerData").getString("uuid"));

        // The cloud checks the signature: a body other than the one signed is refused.
        String url = cloud.getBaseUrl() + "/prod/syncdata";
        Map<String, String> headers = new ApiGatewaySigner("POST", creds.get()).signWithPayload(url, "{\"one\":\"00\"}");
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        headers.forEach(con::setRequestProperty);
        con.getOutputStream().write("{\"one\":\"01\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(403, con.getResponseCode());

        // Local data gone, then synced back: the same home returns.
        registry.reset();
        assertNotEquals(uuid, registry.getCurrentHome().getUuid());
        assertFalse(registry.isDataValid());
        sync.sync(callback, true);
        assertEquals("success", awaitOutcome());
        Home back = registry.getCurrentHome();
        assertEquals(uuid, back.getUuid());
        assertEquals("Lake House", back.getName());
        assertTrue(back.findDevice("AA:00:00:00:00:11") instanceof Switch);
        assertTrue(registry.isDataValid());
        assertTrue(back.getTopicArn().endsWith(uuid));

        // Reset home data clears what the cloud keeps.
        sync.reset(callback);
        assertEquals("success", awaitOutcome());
        assertNull(cloud.sync().account(identity));
        assertFalse(sync.isLoggedIn());
    }
}
