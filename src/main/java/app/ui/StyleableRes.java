/*
 * Holds the attribute id arrays that styled views read, and the index constants that name
 * positions in those arrays. A view looks up one attribute by pairing an array with one of its
 * indices, for example toolbar with toolbarTitle. An index is only meaningful against the array
 * its group was written for.
 */
package app.ui;

public final class StyleableRes {

    // Indices into toolbar and attrArrayPs
    public static final int toolbarBackButtonBackgroundResource = 0;
    public static final int toolbarIconColor = 1;
    /**
     * The toolbar indices cover 0..15 of the 16-entry toolbar array.
     */
    public static final int toolbarBackgroundColor = 2;
    public static final int toolbarHasBackButton = 3;
    public static final int toolbarHasCloseButton = 4;
    public static final int toolbarHasDrawerMenu = 5;
    public static final int toolbarHasOverflowMenu = 6;
    public static final int toolbarLeftOptionColor = 7;
    public static final int toolbarLeftOptionEnabled = 8;
    public static final int toolbarLeftOptionText = 9;
    public static final int toolbarRightOptionBackgroundResource = 10;
    public static final int toolbarRightOptionColor = 11;
    public static final int toolbarRightOptionEnabled = 12;
    public static final int toolbarRightOptionText = 13;
    public static final int toolbarTitle = 14;
    public static final int toolbarTitleColor = 15;
    /**
     * attrQ through attrV run 0..5, matching the 6 entries of attrArrayPs.
     */
    public static final int attrQ = 0;
    public static final int attrR = 1;
    public static final int attrS = 2;
    public static final int attrT = 3;
    public static final int attrU = 4;
    public static final int attrV = 5;

    // Indices into the other attribute arrays
    public static final int focusableAttrsFocusable = 0;
    /**
     * Each group restarts at 0, and the largest index in a group is one less than the length of
     * its array. Example: the numberPicker indices run 0..5 against its 6 entries, and the
     * tabLayout indices run 0..2 against its 3.
     */
    public static final int focusableAttrsTouchFocusable = 1;
    public static final int numberPickerDisplayedValues = 0;
    public static final int numberPickerDividerColor = 1;
    public static final int numberPickerMaxValue = 2;
    public static final int numberPickerMinValue = 3;
    public static final int numberPickerValue = 4;
    public static final int numberPickerWrapSelectorWheel = 5;
    /**
     * The seek bar shares attribute ids with the number picker where the names agree.
     * valueSeekBar[0] and numberPicker[2] are both 2130969006 (max), [1] and [3] are both
     * 2130969012 (min), and [3] and [4] are both 2130969240 (value). So the same attribute has a
     * different index in each array.
     */
    public static final int valueSeekBarMax = 0;
    public static final int valueSeekBarMin = 1;
    public static final int valueSeekBarColor = 2;
    public static final int valueSeekBarValue = 3;
    public static final int idevSwitchThumbOffColor = 0;
    public static final int idevSwitchThumbOnColor = 1;
    public static final int idevSwitchTrackOffColor = 2;
    public static final int idevSwitchTrackOnColor = 3;
    public static final int tabLayoutIndicatorBottomMargin = 0;
    public static final int tabLayoutIndicatorColor = 1;
    public static final int tabLayoutIndicatorThickness = 2;
    public static final int attrGroupZ = 0;

    // Attribute arrays
    public static final int[] focusableAttrs = new int[]{2130968836, 2130968837};
    public static final int[] numberPicker = new int[]{2130968785, 2130968790, 2130969006, 2130969012, 2130969240,
            2130969255};
    public static final int[] valueSeekBar = new int[]{2130969006, 2130969012, 2130969193, 2130969240};
    public static final int[] idevSwitch = new int[]{2130969194, 2130969195, 2130969224, 2130969225};
    public static final int[] tabLayout = new int[]{2130968892, 2130968893, 2130969003};
    /**
     * A worked lookup: toolbar[toolbarTitle], index 14, is 2130969212, and
     * toolbar[toolbarTitleColor], index 15, is the last entry, 2130969213.
     */
    public static final int[] toolbar = new int[]{2130968636, 2130968637, 2130968643, 2130968852, 2130968853,
            2130968854, 2130968855, 2130968978, 2130968979, 2130968980, 2130969064, 2130969065, 2130969066,
            2130969067, 2130969212, 2130969213};
    public static final int[] attrArrayPs = new int[]{2130968654, 2130968656, 2130968657, 2130969084, 2130969085,
            2130969086};

}
