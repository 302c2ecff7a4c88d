package com.miraro.connected.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.auth.CloudAuthManager;
import app.colors.ErrorCode;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.miraro.connected.AppHarness;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.SettingsStore;
import com.miraro.connected.sync.SyncManager;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static final String TOPIC = "arn:aws:sns:us-east-1:000000000000:home-topic";

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void registersThePushTokenAndSyncsOnAnotherPhonesMessage() throws Exception {
        // The app is open on a home that was set up (messages are taken only while it is shown).
        AppHarness.pairIntoHome();
        ActivityMain main = new AppHarness().launch();
        DeviceRegistry.getInstance().getCurrentHome().setServerData(new JSONObject().put("topicArn", TOPIC));
        String hubId = DeviceRegistry.getInstance().getCurrentHome().getNotificationHubId();

        // A message from another phone about this home asks for a sync: with nobody signed in it
        // stops at the login check.
        SyncManager.getInstance().setLoggedIn(true);
        assertNull(SyncManager.getInstance().getLastError());
        FCMMsgService service = Robolectric.buildService(FCMMsgService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("fcm")
                .addData("default", new JSONObject().put("pushToken", "another-phone").put("uuid", hubId).toString()).build());
        assertEquals(ErrorCode.Sync_LoginError, SyncManager.getInstance().getLastError());

        // Signing in subscribes this phone's push endpoint to the home's topic.
        CloudAuthManager auth = CloudAuthManager.getInstance();
        auth.startSignInFlow(false);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, started.intent).create().get();
        auth.onActivityResult(9001, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        await(() -> PushNotificationManager.getInstance().isSubscribed());

        String endpoint = SettingsStore.getInstance().getGcmEndpoint();
        assertTrue(endpoint, endpoint.startsWith("arn:aws:sns:us-east-1:000000000000:endpoint/GCM/ExampleApp_Android_Google/"));
    }
}
