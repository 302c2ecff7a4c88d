/*
 * Once started, posts ON_UPDATE_EVENT every second and ON_UPDATE_EVENT_TEN_SECONDS every ten
 * seconds on the EventBus from one Timer thread. Ticks are skipped while the main activity reports
 * being in the background.
 */
package com.miraro.connected.main;

import app.events.AppEvent;
import app.eventbus.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateTicker {

    private static UpdateTicker instance;
    private boolean started = false;

    private UpdateTicker() {

    }

    public static UpdateTicker getInstance() {
        if (instance == null) {
            instance = new UpdateTicker();
        }

        return instance;
    }

    public void startTimers() {
        // The flag makes repeated calls do nothing, so only one Timer is created.
        if (started) {
            return; //Timers for the update ticker have already been started
        }

        started = true;

        // The Timer lives only in this local variable and nothing cancels it, so both tasks keep
        // running for the rest of the process. Events are posted from the Timer's thread, not the
        // main thread.
        Timer updateTimer = new Timer();

        // Both tasks start immediately (delay 0) and share one Timer thread, so a slow post delays
        // the other task.
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!ActivityMain.isInBackground()) {
                    EventBus.getInstance().postKey(AppEvent.ON_UPDATE_EVENT);
                }
            }
        }, 0, 1000);

        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!ActivityMain.isInBackground()) {
                    EventBus.getInstance().postKey(AppEvent.ON_UPDATE_EVENT_TEN_SECONDS);
                }
            }
        }, 0, 10000);
    }

}
