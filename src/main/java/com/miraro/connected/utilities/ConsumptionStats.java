/*
 * Holds one usage sample (elapsed millis, a megabyte figure, a byte count and the duration it
 * covers) and projects it onto all-time, daily, weekly, monthly and yearly figures. Every setter
 * and constructor runs sanitize, so all four fields stay finite and non-negative. Daily values are
 * the base: weekly is seven days, yearly is 52 weeks and monthly is 52/12 weeks.
 */
package com.miraro.connected.utilities;

import com.miraro.connected.R;

import java.util.concurrent.TimeUnit;

public class ConsumptionStats {

	/**
	 * Each period carries the string resource used as its label.
	 */
	public enum TimePeriod {
		AllTime(R.string.all_time),
		Daily(R.string.daily),
		Weekly(R.string.weekly),
		Monthly(R.string.monthly),
		Yearly(R.string.yearly);

		private final int labelRes;

		private TimePeriod(int labelRes) {
			this.labelRes = labelRes;
		}

		public int getLabelRes() {
			return labelRes;
		}

	}

	private double millis;

	private double megabytes;

	private long bytes;

	private long durationSeconds;

	public ConsumptionStats() {
		this(0, 0, 0, 0);
	}

	/**
	 * NaN and infinities become 0, and negatives are clamped to 0.
	 */
	private void sanitize() {
		if (Double.isInfinite(millis) || Double.isNaN(millis)) {
			millis = 0.0;
		}
		millis = Math.max(0.0, millis);
		if (Double.isInfinite(megabytes) || Double.isNaN(megabytes)) {
			megabytes = 0.0;
		}
		megabytes = Math.max(0.0, megabytes);
		bytes = Math.max(0L, bytes);
		durationSeconds = Math.max(0L, durationSeconds);
	}

	private double getHourlyMegabytes() {
		// The divisor is 3600 × 1,000,000 = 3.6e9, so a megabytes value of 7.2e9 yields 2.0.
		double divisor = (double) TimeUnit.HOURS.toSeconds(1) * 1000000;
		double result = megabytes / divisor;
		if (Double.isInfinite(result) || Double.isNaN(result) || result < 0) {
			return 0;
		}
		return result;
	}

	private double getMonthlyAverage() {
		return getWeeklyAverage() * 52.0 / 12.0;
	}

	private long getMonthlyBytes() {
		// Integer arithmetic truncates: daily 100 gives weekly 700, then 700 × 52 / 12 = 3033.
		return getWeeklyBytes() * 52 / 12;
	}

	private double getMillis() {
		return millis;
	}

	private long getWeeklyBytes() {
		return getDailyBytes() * 7;
	}

	private double getYearlyAverage() {
		return getWeeklyAverage() * 52.0;
	}

	private long getYearlyBytes() {
		return getWeeklyBytes() * 52;
	}

	/**
	 * Divides getHourlyMegabytes by the duration in days; megabytes 7.2e9 over 172,800 seconds
	 * gives 2.0 / 2 = 1.0. A zero duration returns 0.0.
	 */
	public double getDailyAverage() {
		if (durationSeconds <= 0) {
			return 0.0;
		}
		double hourlyAverage = getHourlyMegabytes();
		double totalDays = (double) durationSeconds;
		totalDays /= ((double) TimeUnit.HOURS.toSeconds(1) * 24.0);
		if (totalDays <= 0 || Double.isNaN(totalDays) || Double.isInfinite(totalDays)) {
			return 0.0;
		}
		hourlyAverage /= totalDays;
		return hourlyAverage;
	}

	public long getDailyBytes() {
		long result = 0;
		if (durationSeconds > 0) {
			long oneHourSeconds = TimeUnit.HOURS.toSeconds(1);
			// Under one day the rate is multiplied back by the same hour, so the result is the
			// byte total itself, give or take rounding. From one day on, the per-second rate is
			// scaled to 86,400 seconds; for example, 1,000,000 bytes over 172,800 s gives 500,000.
			if (durationSeconds < TimeUnit.DAYS.toSeconds(1)) {
				double rate = (double) bytes / (double) oneHourSeconds;
				result = (long) ((double) oneHourSeconds * rate);
			} else {
				double rate = (double) bytes / (double) durationSeconds;
				result = (long) ((double) oneHourSeconds * TimeUnit.DAYS.toHours(1) * rate);
			}
		}
		return result;
	}

	public double getAverage(TimePeriod timePeriod) {
		switch (timePeriod) {
			// AllTime returns the raw getHourlyMegabytes figure, which is not scaled by duration.
			case AllTime:
				return getHourlyMegabytes();
			case Daily:
				return getDailyAverage();
			case Weekly:
				return getWeeklyAverage();
			case Monthly:
				return getMonthlyAverage();
			case Yearly:
				return getYearlyAverage();
		}
		return 0.0;
	}

	public double getSeconds() {
		return getMillis() / 1000.0;
	}

	public long getBytes(TimePeriod timePeriod) {
		if (bytes < 0) {
			return 0L;
		}
		switch (timePeriod) {
			case AllTime:
				return bytes;
			case Daily:
				return getDailyBytes();
			case Weekly:
				return getWeeklyBytes();
			case Monthly:
				return getMonthlyBytes();
			case Yearly:
				return getYearlyBytes();
		}
		return 0L;
	}

	public double getWeeklyAverage() {
		return getDailyAverage() * 7.0;
	}

	public void setMegabytes(double megabytes) {
		this.megabytes = megabytes;
		sanitize();
	}

	public void setMillis(double millis) {
		this.millis = millis;
		sanitize();
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
		sanitize();
	}

	public void setDurationSeconds(long durationSeconds) {
		this.durationSeconds = durationSeconds;
		sanitize();
	}

	public ConsumptionStats(ConsumptionStats other) {
		millis = other.millis;
		megabytes = other.megabytes;
		bytes = other.bytes;
		durationSeconds = other.durationSeconds;
		sanitize();
	}

	private ConsumptionStats(double millis, double megabytes, long bytes, long durationSeconds) {
		this.millis = millis;
		this.megabytes = megabytes;
		this.bytes = bytes;
		this.durationSeconds = durationSeconds;
		sanitize();
	}

}
