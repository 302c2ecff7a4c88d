package com.miraro.connected;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.ActivitySplash;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.cloud.AppCloudStandIn;
import standin.cloud.CloudServer;
import standin.cloud.GarnoLixStandIn;
import standin.relay.RelayServer;

/**
 * Starts the app as the start command does (stand-ins first, then ActivitySplash in Robolectric),
 * for the job tests: they tap through the screens a user would and read what the app shows.
 */
public final class AppHarness {

    private static CloudServer cloud;
    private static GarnoLixStandIn garnoLix;
    private static RelayServer relay;

    public ActivityController<ActivityMain> main;

    /**
     * The cloud server (diagnostics, sync, registration, rates, voice) and the relay, once per
     * process, with the settings that point the app at them.
     */
    public static synchronized void startStandIns() throws Exception {
        if (cloud == null) {
            cloud = new CloudServer(0);
            garnoLix = new GarnoLixStandIn(cloud);
            AppCloudStandIn app = new AppCloudStandIn(cloud);
            cloud.start();
            System.setProperty(AppCloudStandIn.BASE_URL_PROPERTY, app.getBaseUrl());
            System.setProperty("garnolix.api.url", garnoLix.getApiUrl());
            relay = new RelayServer(RelayServer.CONDUIT_PORT_LOW, RelayServer.DIRECTORY_PORT_LOW);
            relay.start();
            System.setProperty("conduit.directory.host", "127.0.0.1");
        }
    }

    /** Launches the app from its launcher activity and lets it settle. */
    public ActivityMain launch() {
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(ActivityMain.class, next).setup();
        idle(1000);
        return main.get();
    }

    /** Lets the main looper run for about this long, giving background threads real time too. */
    public void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper until the view is shown, for at most the given time. */
    public View waitFor(int viewId, long millis) {
        for (long t = 0; t <= millis; t += 50) {
            View view = main.get().findViewById(viewId);
            if (view != null && view.isShown()) {
                return view;
            }
            idle(50);
        }
        throw new AssertionError("not shown: " + main.get().getResources().getResourceEntryName(viewId));
    }

    /** Taps the view and lets the app react. */
    public void tap(int viewId) {
        waitFor(viewId, 3000).performClick();
        idle(500);
    }

    /** The texts of the shown TextViews of the current screen, one per line. */
    public String shownTexts() {
        StringBuilder out = new StringBuilder();
        collect(main.get().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static synchronized void stopStandIns() throws Exception {
        if (cloud != null) {
            relay.close();
            cloud.stop();
            cloud = null;
        }
    }
}
