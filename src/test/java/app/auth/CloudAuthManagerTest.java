package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazonaws.auth.AWSSessionCredentials;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.ActivityMain;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudAuthManagerTest {

    private ActivityMain main;
    private final List<String> events = new ArrayList<>();

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).get();
        setStatic(ActivityMain.class, "activityRef", new WeakReference<Context>(main));
        setStatic(CloudAuthManager.class, "instance", null);
        setStatic(AmazonAuthManager.class, "instance", null);
        DeviceRegistry.getInstance().init();
        CloudAuthManager.getInstance().setListener(new CloudAuthManager.AuthListener() {
            public void onIdentityId(String identityId) { events.add("identity " + identityId); }
            public void onSignInRequired() { events.add("sign-in required"); }
            public void onSignedOut() { events.add("signed out"); }
        });
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** The SigV4 signature of a request, derived here from the published rules. */
    private static String sigV4(String method, URL url, Map<String, String> headers, String payload, String secret, String scope, String amzDate) throws Exception {
        TreeMap<String, String> canon = new TreeMap<>();
        headers.forEach((k, v) -> { if (!k.equalsIgnoreCase("authorization")) canon.put(k.toLowerCase(), v.trim()); });
        StringBuilder ch = new StringBuilder();
        canon.forEach((k, v) -> ch.append(k).append(':').append(v).append('\n'));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        String request = method + "\n" + url.getPath() + "\n" + (url.getQuery() == null ? "" : url.getQuery()) + "\n" + ch + "\n"
                + String.join(";", canon.keySet()) + "\n" + hex(sha.digest(payload.getBytes(StandardCharsets.UTF_8)));
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8)));
        String[] s = scope.split("/");
        byte[] k = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), s[0]);
        k = hmac(hmac(hmac(k, s[1]), s[2]), s[3]);
        return hex(hmac(k, toSign));
    }

    @Test
    public void googleSignInEndsInIdentityAndSignedCredentials() throws Exception {
        CloudAuthManager auth = CloudAuthManager.getInstance();

        // Cancelled sign-in reaches the code's sign-in-required path.
        assertTrue(auth.startSignInFlow(false));
        auth.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals("sign-in required", events.get(events.size() - 1));
        assertNull(auth.getIdentityId());

        // Interactive sign-in: the sign-in activity signs in the local user.
        assertTrue(auth.startSignInFlow(true));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, started.intent).create().get();
        auth.onActivityResult(9001, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        await(() -> auth.getIdentityId() != null);
        String identity = auth.getIdentityId();
        assertTrue(identity, identity.matches("us-east-1:[0-9a-f-]{36}"));
        assertTrue(events.contains("identity " + identity));
        assertEquals("local.user@localhost", auth.getUserName());

        // Credentials (refreshed by a silent sign-in, since the session was marked as expiring).
        AtomicReference<AWSSessionCredentials> creds = new AtomicReference<>();
        auth.getGoogleCredentials(new CloudAuthManager.CredentialsCallback() {
            public void onCredentialsReceived(AWSSessionCredentials c) { creds.set(c); }
            public void onError() { events.add("credentials error"); }
        });
        await(() -> creds.get() != null);
        assertEquals(identity, auth.getIdentityId());

        // The signer's headers carry a signature that follows the SigV4 rules.
        String url = "https://sync-api.example/prod/syncdata";
        Map<String, String> headers = new ApiGatewaySigner("POST", creds.get()).signWithPayload(url, "{\"id\":\"x\"}");
        String amzDate = headers.get("x-amz-date");
        String scope = amzDate.substring(0, 8) + "/us-east-1/execute-api/aws4_request";
        assertEquals(creds.get().getSessionToken(), headers.get("x-amz-security-token"));
        assertEquals("sync-api.example", headers.get("Host"));
        assertEquals("AWS4-HMAC-SHA256 Credential=" + creds.get().getAWSAccessKeyId() + "/" + scope
                + ", SignedHeaders=content-type;host;x-amz-date;x-amz-security-token, Signature="
                + sigV4("POST", new URL(url), headers, "{\"id\":\"x\"}", creds.get().getAWSSecretKey(), scope, amzDate),
                headers.get("Authorization"));

        // Sign-out clears the identity, and a silent sign-in then asks for an interactive one.
        auth.signOut();
        assertNull(auth.getIdentityId());
        assertEquals("signed out", events.get(events.size() - 1));
        events.clear();
        auth.silentSignIn(false, null);
        await(() -> events.contains("sign-in required"));
    }

    @Test
    public void silentAmazonLoginLinksTheCognitoIdentity() throws Exception {
        // An earlier interactive login of the local user ...
        List<String> outcome = new ArrayList<>();
        AmazonAuthManager.getInstance().authorize(new AmazonAuthManager.AuthListener() {
            public void onCancel(AuthCancellation c) { outcome.add("cancel"); }
            public void onError(AuthError e) { outcome.add("error"); }
            public void onSuccess() { outcome.add("success"); }
        });
        await(() -> !outcome.isEmpty());
        assertEquals("success", outcome.get(0));
        String identity = CloudAuthManager.getInstance().getAmazonCredentialsProvider().getIdentityId();

        // ... then a fresh start: the silent login gets the token back and links the same identity.
        setStatic(CloudAuthManager.class, "instance", null);
        setStatic(AmazonAuthManager.class, "instance", null);
        AmazonAuthManager amazon = AmazonAuthManager.getInstance();
        amazon.loginSilently();
        await(() -> CloudAuthManager.getInstance().getAmazonCredentialsProvider() != null);
        assertTrue(amazon.isAuthorized());
        assertEquals("local.user@localhost", amazon.getEmail());
        assertEquals(identity, CloudAuthManager.getInstance().getAmazonCredentialsProvider().getIdentityId());
        assertNotNull(CloudAuthManager.getInstance().getAmazonCredentialsProvider().getCredentials().getSessionToken());
    }
}
