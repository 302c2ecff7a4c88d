/*
 * Public int arrays of attribute ids, one array per view, used to read styled attributes. The
 * final keyword fixes only each array reference, so any code can still change the entries.
 */
package app.ui.attrs;

/**
 * Each array is in ascending order, and any added value should keep it sorted, as attribute arrays
 * passed to obtainStyledAttributes must be. Values repeat across arrays, e.g. 2130968628 appears
 * in averageCostProgressBar1, averageCostProgressBar2 and averageValueDualProgressBar, but each
 * array is a separate object and is edited on its own.
 */
public final class StyleableIds {

    /**
     * An entry's position is the index used to read its value back from the styled attributes, so
     * inserting a value shifts the index of every later entry in that array.
     */
    public static final int[] averageCostProgressBar1 = {
            2130968628,
            2130968630,
            2130968631,
            2130969049,
            2130969052
    };

    public static final int[] averageCostProgressBar2 = {
            2130968628,
            2130968629,
            2130969049
    };

    public static final int[] averageValueDualProgressBar = {
            2130968628,
            2130968629,
            2130969241,
            2130969242
    };

    public static final int[] averageCostVerticalDottedLine = {
            2130968634,
            2130968635,
            2130969053,
            2130969056
    };

    public static final int[] firmwareProgressView = {
            2130968653,
            2130968657,
            2130969052,
            2130969054,
            2130969092
    };

    public static final int[] PERCENT_PROGRESS_VIEW = {
            2130968657,
            2130968833,
            2130969055,
            2130969235
    };
    public static final int[] attrIdsG = {
            2130968783,
            2130968832,
            2130969068,
            2130969069,
            2130969070,
            2130969097,
            2130969239
    };

    public static final int[] thermostatArcControlAttrs = {
            2130968778,
            2130968857,
            2130969156,
            2130969158,
            2130969223
    };

    public static final int[] TimeRemainingProgressView = {
            2130969052,
            2130969054
    };

    /**
     * Arrays with a single entry are still arrays, because the styled-attributes call takes an int
     * array.
     */
    public static final int[] ViewColorSlider = {
            2130969044
    };

    public static final int[] affectsProductsCell = {
            2130968871
    };

    public static final int[] ViewEnergyCostProgressBar = {
            2130968643,
            2130969052,
            2130969054,
            2130969159
    };

    public static final int[] gridNowLineAttrs = {
            2130969019,
            2130969157
    };

    public static final int[] productType = {
            2130968769,
            2130968880,
            2130968881,
            2130968882,
            2130968883,
            2130968884,
            2130968885,
            2130969022,
            2130969023,
            2130969024,
            2130969025,
            2130969026,
            2130969027,
            2130969047,
            2130969048,
            2130969072,
            2130969238
    };

}
