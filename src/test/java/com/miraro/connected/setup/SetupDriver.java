package com.miraro.connected.setup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;

import app.dialog.BaseDialog;
import app.screen.BaseScreen;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.NetworkMonitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Drives the setup screens as a user would. The main looper is run task by task against the real
 * clock, as the pairing screen's endless dots animation never lets an idle period end.
 */
class SetupDriver {

	final Application app = RuntimeEnvironment.getApplication();
	final AppHarness harness = new AppHarness();

	/** The phone has every permission, location, Bluetooth and the stand-in products' Wi-Fi. */
	void phoneReady() throws Exception {
		try {
			AppHarness.startStandIns();
		} catch (java.net.BindException e) {
			// the relay's fixed ports are taken by another run; setup does not use the relay
		}
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("StandInNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	void launch() throws Exception {
		harness.launch();
		NetworkMonitor.getInstance(app).onNetworkChanged();
		pump(1000);
	}

	/** First run: welcome, no home sync, no home location, add a product of the kind at this place in the list, past its tutorial. */
	void addFirstProduct(int kind) throws Exception {
		launch();
		step(WelcomeSetup.class, 2000);
		tap(R.id.getStartedTextView);
		tap(R.id.doNotSyncHomeDataTextView);
		tap(R.id.doNotAddMyHomeLocationTextView);
		tap(R.id.addMyProductTextView);
		tapItem(R.id.productListRecyclerView, kind);
		if (step(TutorialSetup.class, 1000) == TutorialSetup.class) {
			tap(R.id.yesImReadyTextView);
		}
	}

	/** Runs the main looper for this long of real time, then draws the window. */
	void pump(long ms) throws Exception {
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
		AppHarness.draw(harness.main.get());
	}

	BaseScreen screen() {
		return NavigationController.getInstance().getCurrentFragment();
	}

	/** The setup step of the screen shown, waiting up to this long for it to be the given one. */
	Class<?> step(Class<?> expected, long ms) throws Exception {
		Class<?> shown = null;
		for (long t = 0; t <= ms; t += 250) {
			BaseScreen top = screen();
			shown = top instanceof FragmentSetup ? ((FragmentSetup<?>) top).viewModel.getClass() : top == null ? null : top.getClass();
			if (shown == expected) {
				return shown;
			}
			pump(250);
		}
		return shown;
	}

	int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	View view(int id) {
		View v = screen().getView().findViewById(id);
		assertNotNull("no view " + app.getResources().getResourceEntryName(id) + " on " + screen(), v);
		return v;
	}

	void tap(int id) throws Exception {
		view(id).performClick();
		pump(1000);
	}

	void type(int id, String text) throws Exception {
		((TextView) view(id)).setText(text);
		pump(200);
	}

	void done(int id) throws Exception {
		((TextView) view(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		pump(1000);
	}

	/** Taps the list's cell at this position. */
	void tapItem(int listId, int position) throws Exception {
		RecyclerView list = (RecyclerView) view(listId);
		list.scrollToPosition(position);
		pump(300);
		clickable(list.findViewHolderForAdapterPosition(position).itemView).performClick();
		pump(1000);
	}

	/** Taps the shown text equal to this one (its nearest parent that takes taps). */
	void tapText(String text) throws Exception {
		java.util.List<View> found = new java.util.ArrayList<>();
		find(screen().getView(), text, found);
		assertNotNull("no text " + text, found.isEmpty() ? null : found.get(0));
		View v = found.get(0);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		pump(1000);
	}

	private static void find(View v, String text, java.util.List<View> out) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			out.add(v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				find(((android.view.ViewGroup) v).getChildAt(i), text, out);
			}
		}
	}

	/** The view itself or its first descendant that takes taps. */
	static View clickable(View v) {
		if (v.hasOnClickListeners()) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View c = clickable(((android.view.ViewGroup) v).getChildAt(i));
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** Taps a view of the dialog shown, once it is shown. */
	void tapDialog(Class<?> type, int id, long ms) throws Exception {
		for (long t = 0; t <= ms && !(type.isInstance(BaseDialog.getCurrent()) && BaseDialog.getCurrent().isShowing()); t += 250) {
			pump(250);
		}
		BaseDialog.getCurrent().findViewById(id).performClick();
		pump(1000);
	}
}
