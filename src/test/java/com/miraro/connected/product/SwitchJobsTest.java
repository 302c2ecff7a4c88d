package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.QuickColorStore;
import com.miraro.connected.main.NavigationController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * The switch screen: the switch and its night light (B1), the power draw it then shows (B9), the
 * night light's colour from a quick colour (B7), and quick colours created, renamed and deleted (B8).
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchJobsTest {

    /** The quick colours as QuickColorStore saved them. */
    static String prefs() {
        return String.valueOf(RuntimeEnvironment.getApplication().getSharedPreferences("QUICK_COLORS", 0).getStringSet("QUICK_COLORS_LIST", null));
    }

    @Test
    public void switchScreen() throws Exception {
        AppHarness app = new AppHarness();
        List<AbstractDevice> devices = app.launchOnBle("switch");
        AccessoryDatabase db = AppHarness.standIn(devices.get(0)).product().database();
        app.tapTop(R.id.nameTextView);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSwitch);

        // B1: the icon turns the switch on, the night light's icon its night light.
        app.tapTop(R.id.viewProductType);
        app.idle(1500);
        assertEquals(true, db.find(ProductCatalog.SWITCH, ProductCatalog.ON).value());
        app.tapTop(R.id.nightLightViewProductType);
        app.idle(1500);
        assertEquals(true, db.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());

        // B9: the draw of the switched-on load (60 W), in kW.
        app.idle(2000);
        assertEquals("0.06", ((TextView) app.top(R.id.currentDrawTextView)).getText().toString());

        // B7: the night light's screen; a quick colour swatch sets its hue and saturation.
        app.tapTop(R.id.nightLightRelativeLayout);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentNightLight);
        QuickColorStore store = QuickColorStore.getInstance();
        float[] orange = store.getColors().get(1).getHsv();
        RecyclerView swatches = (RecyclerView) app.top(R.id.quickColorsRecyclerView);
        swatches.getChildAt(1).findViewById(R.id.foregroundRelativeLayout).performClick();
        app.idle(1500);
        assertEquals((long) Math.round(orange[0]), ((Number) db.find(ProductCatalog.LIGHTBULB, ProductCatalog.HUE).value()).longValue());
        assertEquals((long) Math.round(orange[1] * 100), ((Number) db.find(ProductCatalog.LIGHTBULB, ProductCatalog.SATURATION).value()).longValue());

        // B8: the add tile saves the current colour as a new quick colour.
        int count = store.size();
        swatches.scrollToPosition(count);
        app.idle(300);
        swatches.findViewHolderForAdapterPosition(count).itemView.findViewById(R.id.foregroundRelativeLayout).performClick();
        app.idle(800);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentQuickColorCreate);
        ((EditText) app.top(R.id.colorNameEditText)).setText("Porch");
        app.tapTop(R.id.rightOptionText);
        assertEquals(count + 1, store.size());
        assertEquals("Porch", store.getColors().get(count).getName());
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentNightLight);
        // Edit renames it; delete, confirmed, removes it.
        app.tapTop(R.id.editTextView);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentQuickColorList);
        app.tapText("Porch");
        ((EditText) app.top(R.id.colorNameEditText)).setText("Hall");
        app.tapTop(R.id.rightOptionText);
        assertEquals("Hall", store.getColors().get(count).getName());
        assertTrue(prefs().contains(count + ":"));
        app.tapText("Hall");
        app.tapTop(R.id.deleteColorTextView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(800);
        assertEquals(count, store.size());
        assertFalse(prefs().contains(count + ":"));
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentQuickColorList);
    }
}
