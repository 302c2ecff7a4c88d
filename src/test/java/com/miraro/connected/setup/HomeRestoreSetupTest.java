package com.miraro.connected.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentHome;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job G2: a new phone's first run restores the home its account synced before: "set up now" signs
 * in with Google (a cancelled sign-in first leaves the user on the choice), the cloud sync loads
 * the home on record, and setup ends on that home with its rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRestoreSetupTest {

	@Test
	public void signingInDuringOnboardingRestoresTheSyncedHome() throws Exception {
		SetupDriver d = new SetupDriver();
		d.phoneReady();
		d.launch();
		d.step(WelcomeSetup.class, 2000);
		d.tap(R.id.getStartedTextView);
		assertSame(HomeSyncSetup.class, d.step(HomeSyncSetup.class, 2000));
		ShadowActivity main = shadowOf(d.harness.main.get());

		// Cancelled at Google's sign-in: the user stays on the choice.
		d.tap(R.id.setupNowTextView);
		ShadowActivity.IntentForResult signIn = main.getNextStartedActivityForResult();
		assertEquals(9001, signIn.requestCode);
		main.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		d.pump(1000);
		assertSame(HomeSyncSetup.class, d.step(HomeSyncSetup.class, 0));

		// The account already holds a home (synced from another phone): "Beach House" with a kitchen.
		Home synced = new Home();
		synced.setName("Beach House");
		synced.getOrCreateGroup("Kitchen", GroupType.Room);
		JSONObject homeData = synced.toJson().put("version", 2L);

		d.tap(R.id.setupNowTextView);
		signIn = main.getNextStartedActivityForResult();
		Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get();
		Intent account = shadowOf(hub).getResultIntent();
		CognitoCachingCredentialsProvider identity = new CognitoCachingCredentialsProvider(ActivityMain.getAppContext(),
				"us-east-1:YOUR_GOOGLE_IDENTITY_POOL_ID", Regions.US_EAST_1);
		identity.setLogins(Collections.singletonMap("accounts.google.com",
				Auth.GoogleSignInApi.getSignInResultFromIntent(account).getSignInAccount().getIdToken()));
		AppHarness.appCloud().sync().store(identity.getIdentityId(), homeData);
		main.receiveResult(signIn.intent, shadowOf(hub).getResultCode(), account);

		assertSame(SyncFlow.class, d.step(SyncFlow.class, 5000));
		assertSame(HomeLocationSetup.class, d.step(HomeLocationSetup.class, 15000));
		Home home = DeviceRegistry.getInstance().getCurrentHome();
		assertEquals(synced.getUuid(), home.getUuid());
		assertEquals("Beach House", home.getName());
		assertNotNull(home.findGroupByName("Kitchen", GroupType.Room));
		assertTrue(DeviceRegistry.getInstance().isDataValid());

		d.tap(R.id.doNotAddMyHomeLocationTextView);
		assertSame(FragmentHome.class, d.step(FragmentHome.class, 10000));
	}
}
