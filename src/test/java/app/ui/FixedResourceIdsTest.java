package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import app.ui.attrs.StyleableIds;

/**
 * Ids that the code names by number (res/values/public.xml keeps them): the generated R must hold
 * the same numbers.
 */
public class FixedResourceIdsTest {

    @Test
    public void numberedIdsMatchGeneratedR() throws Exception {
        for (Class<?> type : com.cyritro.gattoip.R.class.getDeclaredClasses()) {
            Class<?> generated = Class.forName("com.miraro.connected.R$" + type.getSimpleName());
            for (Field f : type.getFields()) {
                if (f.getType() == int.class) {
                    assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), generated.getField(f.getName()).getInt(null));
                }
            }
        }
        for (Field f : StringIdRes.class.getFields()) {
            assertTrue(f.getName(), isStringId(f.getInt(null)));
        }
        int[][] named = {StyleableIds.averageCostProgressBar1, StyleableIds.averageCostProgressBar2,
                StyleableIds.averageValueDualProgressBar, StyleableIds.averageCostVerticalDottedLine,
                StyleableIds.firmwareProgressView, StyleableIds.PERCENT_PROGRESS_VIEW, StyleableIds.attrIdsG, StyleableIds.thermostatArcControlAttrs,
                StyleableIds.TimeRemainingProgressView, StyleableIds.ViewColorSlider, StyleableIds.affectsProductsCell,
                StyleableIds.ViewEnergyCostProgressBar, StyleableIds.gridNowLineAttrs, StyleableIds.productType,
                StyleableRes.focusableAttrs, StyleableRes.numberPicker, StyleableRes.valueSeekBar,
                StyleableRes.idevSwitch, StyleableRes.tabLayout, StyleableRes.toolbar};
        int[][] generated = {com.miraro.connected.R.styleable.AverageCostProgressBar1,
                com.miraro.connected.R.styleable.AverageCostProgressBar2,
                com.miraro.connected.R.styleable.AverageValueDualProgressBar,
                com.miraro.connected.R.styleable.AverageCostVerticalDottedLine,
                com.miraro.connected.R.styleable.FirmwareProgressView, com.miraro.connected.R.styleable.PercentProgressView,
                com.miraro.connected.R.styleable.SetupLayout,
                com.miraro.connected.R.styleable.ThermostatArcControl,
                com.miraro.connected.R.styleable.TimeRemainingProgressView,
                com.miraro.connected.R.styleable.ViewColorSlider, com.miraro.connected.R.styleable.ViewAffectsProductsCell,
                com.miraro.connected.R.styleable.ViewEnergyCostProgressBar,
                com.miraro.connected.R.styleable.ViewGridNowLine, com.miraro.connected.R.styleable.ViewProductType,
                com.miraro.connected.R.styleable.FocusableView, com.miraro.connected.R.styleable.IDevNumberPicker,
                com.miraro.connected.R.styleable.ValueSeekBar, com.miraro.connected.R.styleable.IDevSwitch,
                com.miraro.connected.R.styleable.IDevTabLayout, com.miraro.connected.R.styleable.IDevToolbar};
        for (int i = 0; i < named.length; i++) {
            assertArrayEquals("styleable " + i, named[i], generated[i]);
        }
    }

    private static boolean isStringId(int id) throws IllegalAccessException {
        for (Field f : com.miraro.connected.R.string.class.getFields()) {
            if (f.getInt(null) == id) {
                return true;
            }
        }
        return false;
    }
}
