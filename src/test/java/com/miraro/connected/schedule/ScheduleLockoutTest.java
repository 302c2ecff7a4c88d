package com.miraro.connected.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.FragmentScheduleLockout;
import com.miraro.connected.main.FragmentScheduleLockoutGetMoreInfo;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentThermostat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D8: a thermostat that another ecosystem's app also pairs restricts scheduling. The app finds
 * the foreign pairing when the product initializes again and slides up the lockout notice (more
 * info, done); the thermostat screen's banner opens the notice again.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleLockoutTest {

    private static Object current() {
        return NavigationController.getInstance().getCurrentFragment();
    }

    @Test
    public void foreignPairingShowsTheSchedulingLockout() throws Exception {
        AbstractDevice thermostat = AppHarness.pairIntoHome("thermostat").get(0);
        thermostat.getConnection().setBleAllowed(true);
        AppHarness h = new AppHarness();
        h.launch();
        h.waitFor(R.id.nameTextView, 15000);
        // The product is paired with another ecosystem's app meanwhile; the app finds it when the product initializes again.
        AppHarness.standIn(thermostat).product().addForeignController("ios-home-controller", new byte[32]);
        thermostat.getConnection().onInitialized();

        h.waitFor(R.id.messageTextView, 5000);
        assertTrue(String.valueOf(current()), current() instanceof FragmentScheduleLockout);
        assertEquals(h.main.get().getString(R.string.initial_restricted_info), ((TextView) h.top(R.id.messageTextView)).getText().toString());
        assertTrue(thermostat.getConnection().isSchedulingRestricted());
        h.tapTop(R.id.doneTextView);
        assertTrue(String.valueOf(current()), !(current() instanceof FragmentScheduleLockout));

        // The thermostat screen shows the restriction; its banner opens the notice, and more info.
        h.tapTop(R.id.nameTextView);
        assertTrue(String.valueOf(current()), current() instanceof FragmentThermostat);
        h.tapTop(R.id.schedulingRestrictedLinearLayout);
        assertTrue(String.valueOf(current()), current() instanceof FragmentScheduleLockout);
        assertEquals(h.main.get().getString(R.string.restricted_info), ((TextView) h.top(R.id.messageTextView)).getText().toString());
        h.tapTop(R.id.getMoreInfoTextView);
        assertTrue(String.valueOf(current()), current() instanceof FragmentScheduleLockoutGetMoreInfo);
        Thread.sleep(250);
        h.main.get().onBackPressed();
        h.idle(800);
        assertTrue(String.valueOf(current()), current() instanceof FragmentThermostat);
    }
}
