/*
 * Interval timer that registers itself with IotService when built and is advanced through tick. A
 * repeat count of -1 never reaches zero, because tick only decrements positive counts, so the
 * timer repeats until stopped.
 */
package app.conduit;

public class PeriodicTimer {
	private boolean		enabled;
	private long		intervalMs;
	long				elapsedMs;
	private int			repeatCount;
	private UpdateListener listener;

	public PeriodicTimer(UpdateListener l) {
		enabled		= false;
		elapsedMs	= 0;
		intervalMs	= 16L;
		repeatCount	= -1;
		listener	= l;
		IotService.getInstance().addPending(this);
	}
	
	public void trigger() {
		synchronized(this) {
			elapsedMs = intervalMs;
			if (listener != null) {
				listener.onUpdate(elapsedMs);
			}
			elapsedMs = 0;
		}
	}

	public long getElapsed() {
		return elapsedMs;
	}

	public long getInterval() {
		return intervalMs;
	}

	public boolean isActive() {
		return enabled;
	}

	void notifyUpdate(long elapsedTime) {
		if (listener != null) {
			listener.onUpdate(elapsedTime);
		}
	}

	public void setInterval(long intervalMs) {
		this.intervalMs = intervalMs;
	}

	/**
	 * Elapsed time accrues even while the timer is disabled, so a timer started late can fire on
	 * its first tick. With interval 16, ticks of 10 give 10 (no fire) and then 20 (fire, reset to
	 * 0).
	 */
	boolean tick(long delta) {
		elapsedMs += delta;
		boolean triggered = enabled && elapsedMs >= intervalMs;

		// Once triggered, reset the elapsed time and decrease repeat counter.
		if (triggered) {
			elapsedMs = 0;

			if (repeatCount > 0) {
				repeatCount--;
			}

			if (repeatCount == 0) {
				stop();
			}
		}

		return triggered;
	}

	public void start() {
		enabled	= true;
	}

	public void stop() {
		enabled	= false;
	}
}
