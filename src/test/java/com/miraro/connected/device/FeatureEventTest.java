package com.miraro.connected.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.colors.ProductType;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;
import app.events.ProductEvent;

import com.miraro.connected.main.ActivityMain;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureEventTest {

    @Test
    public void anOutletsStateChangeReachesOnlyTheListenersOfThatOutlet() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        Field ref = ActivityMain.class.getDeclaredField("activityRef");
        ref.setAccessible(true);
        ref.set(null, new WeakReference<Context>(main));
        // The app's device manager (and with it the GoIP manager) starts with the main activity.
        DeviceManager.init();

        // One product with two outlets, shown as two devices.
        RecordingProductDevice product = new RecordingProductDevice("AA:00:00:00:00:05", ProductType.Outlet, true);
        AbstractDevice top = new OutletTop(product);
        AbstractDevice bottom = new OutletBottom(product);
        OutletFeature lower = bottom.getOutletFeature();
        lower.subscribe(ProductEvent.SWITCH_SERVICE_CHANGED);

        List<Object> reached = new CopyOnWriteArrayList<>();
        Filter listener = (Event2 event) -> {
            if (event.getEnumOfType(ProductEvent.class) == ProductEvent.SWITCH_SERVICE_CHANGED) {
                reached.add(event.getParam(0));
            }
            return false;
        };
        EventBus.getInstance().register(listener);
        try {
            lower.setOn(true);
            // Events are delivered on the bus's own threads.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            EventBus.getInstance().unregister(listener);
        }

        assertEquals(Boolean.TRUE, product.lastWrite);
        assertEquals(1, reached.size());
        assertTrue(reached.get(0) == bottom);
        assertTrue(bottom.getOutletFeature().isOn());
        assertFalse(top.getOutletFeature().isOn());
    }
}
