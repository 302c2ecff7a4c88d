package com.miraro.connected.iotdiagnostics;

import android.content.Context;

import com.miraro.connected.main.ActivityMain;

import java.io.File;

/**
 * Keeps the cached diagnostics report that the support email attaches in step with the current
 * run: a report from an earlier run is never sent in place of a new one.
 */
public final class DiagnosticsReporter
{
	private static final String REPORT_FILE = "diagnostics.blob";

	private DiagnosticsReporter()
	{
	}

	/**
	 * Called before a new archive is written: drops the previous report, so a write that fails
	 * leaves no stale report to attach.
	 */
	public static void prepareReport()
	{
		deleteReport();
	}

	/**
	 * Called when gathering failed: no report is kept.
	 */
	public static void discardReport()
	{
		deleteReport();
	}

	private static void deleteReport()
	{
		final Context context = ActivityMain.getCurrentContext();

		if (context != null)
		{
			final File report = new File(context.getCacheDir(), REPORT_FILE);

			if (report.exists())
			{
				report.delete();
			}
		}
	}
}
