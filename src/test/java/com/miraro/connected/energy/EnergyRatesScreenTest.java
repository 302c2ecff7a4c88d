package com.miraro.connected.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.NavigationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Edit Home's energy rate row: how the cost is estimated and its source page (J6), a rate of my
 * own (an empty one is refused), and back to the estimate (J5).
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyRatesScreenTest {

    private final AppHarness app = new AppHarness();

    private String shown(int id) {
        return ((TextView) app.top(id)).getText().toString();
    }

    @Test
    public void customRateAndEstimate() throws Exception {
        AppHarness.startStandIns();
        AppHarness.pairIntoHome();
        app.launch();
        app.waitFor(R.id.overflowButton, 10000);
        EnergyRates rates = DeviceRegistry.getInstance().getCurrentHome().getEnergyInformation();
        for (int i = 0; i < 100 && rates.getUsRateText(false).isEmpty(); i++) {
            app.idle(100);
        }
        app.tapTop(R.id.overflowButton);
        app.tapText("Edit Home");
        // The cloud stand-in's national average: 16 cents per kWh.
        assertEquals("16\u00A2 per kWh", shown(R.id.energyRateTextView));

        // J6: no address, so the national rate is the estimate; the link opens its source page.
        app.tapTop(R.id.energyRatesRelativeLayout);
        app.tapTop(R.id.estimatedCostInformationTextView);
        TextView estimate = (TextView) app.top(R.id.estimatedCostTextView);
        assertEquals("Estimated cost for National: 16\u00A2 per kWh.", estimate.getText().toString());
        Thread.sleep(250);
        ((Spanned) estimate.getText()).getSpans(0, estimate.length(), ClickableSpan.class)[0].onClick(estimate);
        app.idle(800);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEstimatedCostUrl);
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(500);
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(500);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEnergyRates);

        // J5: a rate of my own; an empty one cannot be saved.
        EditText rate = (EditText) app.top(R.id.energyRateEditText);
        rate.setText("");
        assertFalse(((Toolbar) app.top(R.id.toolbarView)).isRightOptionEnabled());
        rate.setText("9.5");
        app.tapTop(R.id.rightOptionText);
        assertEquals(9.5, rates.getRate(), 1e-9);
        assertEquals(app.main.get().getString(R.string.my_rate), shown(R.id.energyRateTitleTextView));
        assertEquals("9.5\u00A2 per kWh", shown(R.id.energyRateTextView));

        // J5: back to the estimate.
        app.tapTop(R.id.energyRatesRelativeLayout);
        app.tapTop(R.id.noLongerWantCustomAveragesTextView);
        assertFalse(rates.hasCustomRate());
        assertEquals(16.0, rates.getRate(), 1e-9);
        assertEquals("16\u00A2 per kWh", shown(R.id.energyRateTextView));
    }
}
