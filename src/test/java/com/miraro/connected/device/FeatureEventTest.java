package com.miraro.connected.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;
import app.events.ProductEvent;

import com.miraro.connected.AppHarness;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

@RunWith(RobolectricTestRunner.class)
public class FeatureEventTest {

    @Test
    public void anOutletsStateChangeReachesOnlyTheListenersOfThatOutlet() throws Exception {
        // One product with two outlets, shown as two devices.
        List<AbstractDevice> outlet = AppHarness.pairIntoHome("outlet");
        AbstractDevice top = outlet.get(0);
        AbstractDevice bottom = outlet.get(1);
        AccessoryDatabase db = AppHarness.standIn(top).product().database();
        // Reached over BLE.
        top.getConnection().setBleAllowed(true);
        top.getConnection().onInitialized();
        shadowOf(Looper.getMainLooper()).idle();
        bottom.getOutletFeature().subscribe(ProductEvent.SWITCH_SERVICE_CHANGED);

        List<Object> reached = new CopyOnWriteArrayList<>();
        Filter listener = (Event2 event) -> {
            if (event.getEnumOfType(ProductEvent.class) == ProductEvent.SWITCH_SERVICE_CHANGED) {
                reached.add(event.getParam(0));
            }
            return false;
        };
        EventBus.getInstance().register(listener);
        try {
            bottom.getOutletFeature().setOn(true);
            // Events are delivered on the bus's own threads.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            EventBus.getInstance().unregister(listener);
        }

        assertEquals(true, db.services(ProductCatalog.OUTLET).get(1).find(ProductCatalog.ON).value());
        assertEquals(false, db.services(ProductCatalog.OUTLET).get(0).find(ProductCatalog.ON).value());
        assertEquals(1, reached.size());
        assertSame(bottom, reached.get(0));
        assertTrue(bottom.getOutletFeature().isOn());
        assertFalse(top.getOutletFeature().isOn());
    }
}
