/*
 * Shows a toast from any thread by posting to TaskManager's scheduler. The context and activity
 * are looked up when the post runs, and nothing is shown if that activity is finishing.
 */
package com.miraro.connected.utilities;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.miraro.connected.main.ActivityMain;
import c.i.a.async.TaskManager;

public class ToastUtils {

	public static void showToastResource(int stringRes, final int duration) {
		TaskManager.getScheduler().post(() -> {
			Context context = ActivityMain.getCurrentContext();
			Activity activity = ActivityMain.getCurrentActivity();
			if (activity.isFinishing()) {
				return;
			}
			Toast.makeText(context, stringRes, duration).show();
		});
	}

	/**
	 * Same as showToastResource, but with literal text instead of a string resource.
	 */
	public static void showToast(final String message, final int duration) {
		TaskManager.getScheduler().post(() -> {
			Context context = ActivityMain.getCurrentContext();
			Activity activity = ActivityMain.getCurrentActivity();
			if (activity.isFinishing()) {
				return;
			}
			Toast.makeText(context, message, duration).show();
		});
	}

}
