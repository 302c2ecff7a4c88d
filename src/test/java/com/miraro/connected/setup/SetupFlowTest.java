package com.miraro.connected.setup;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import app.dialog.BaseDialog;
import app.dialog.TurnOnWifiDialog;
import app.eventbus.EventBus;
import app.events.AppEvent;
import app.screen.BaseScreen;

import com.cyritro.sweetblue.BleManager;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.NetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the setup engine behind the real activity: each step shows its screen, the screen's taps
 * and back key reach the step, and steps whose prerequisite is already met are skipped both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Lets the main looper and the radio's own thread run for half a second. */
	private BaseScreen screen() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return NavigationController.getInstance().getCurrentFragment();
	}

	private Class<?> step() {
		BaseScreen top = screen();
		assertTrue("not a setup screen: " + top, top instanceof FragmentSetup);
		return ((FragmentSetup<?>) top).viewModel.getClass();
	}

	private void tap(int viewId) {
		screen().getView().findViewById(viewId).performClick();
	}

	private void back() {
		screen().onBackPressed();
	}

	/** Wi-Fi on, or no network at all. */
	private void setWifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		NetworkMonitor.getInstance(app).onNetworkChanged();
	}

	@Test
	public void initialSetupWalksThePrerequisitesBothWaysAndAddProductReachesTheDeviceType() {
		// No home data yet, so the activity starts the initial setup instead of the splash.
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertSame(WelcomeSetup.class, step());

		BleManager.get(app).turnOff();
		setWifi(false);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

		tap(R.id.getStartedTextView);
		assertSame(LocationPermissionStep.class, step());
		back();
		assertSame(WelcomeSetup.class, step());
		tap(R.id.getStartedTextView);
		assertSame(LocationPermissionStep.class, step());

		// Granting location (permission and service) moves on to the Bluetooth permission.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		EventBus.getInstance().postKey(AppEvent.LOCATION_PERMISSION_CHANGED);
		assertSame(BluetoothPermissionSetup.class, step());

		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		EventBus.getInstance().postKey(AppEvent.BLUETOOTH_PERMISSION_CHANGED);
		assertSame(BluetoothStep.class, step());

		// Back passes over the permission steps already granted.
		back();
		assertSame(WelcomeSetup.class, step());
		tap(R.id.getStartedTextView);
		assertSame(BluetoothStep.class, step());

		// The radio is turned on from the screen; its ON state moves on to Wi-Fi.
		tap(R.id.allowTextView);
		assertSame(WifiStep.class, step());
		back();
		assertSame(WelcomeSetup.class, step());
		tap(R.id.getStartedTextView);
		assertSame(WifiStep.class, step());

		// On Wi-Fi (not 5 GHz, so no frequency notice) the flow reaches the home sync choice.
		setWifi(true);
		assertSame(HomeSyncSetup.class, step());
		back();
		assertSame(WelcomeSetup.class, step());

		// Adding a product off Wi-Fi first shows the turn-on-Wi-Fi dialog; dismissing it once on
		// Wi-Fi goes on to the device type.
		setWifi(false);
		SetupFlow.start(SetupFlow.SetupMode.AddProduct);
		screen();
		assertTrue(BaseDialog.getCurrent() instanceof TurnOnWifiDialog);
		setWifi(true);
		BaseDialog.getCurrent().dismiss();
		assertSame(DeviceTypeStep.class, step());
		assertTrue(screen() instanceof FragmentChooseDeviceType);
	}
}
