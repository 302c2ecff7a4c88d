package com.miraro.connected.main;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewParent;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.setup.SetupLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherWithNoSavedHomeShowsInitialSetupsWelcome() {
        AppHarness app = new AppHarness();
        app.launch();

        View getStarted = app.waitFor(R.id.getStartedTextView, 5000);
        ViewParent parent = getStarted.getParent();
        while (!(parent instanceof SetupLayout)) {
            parent = parent.getParent();
        }
        assertTrue(app.shownTexts().contains("Welcome home"));
    }
}
