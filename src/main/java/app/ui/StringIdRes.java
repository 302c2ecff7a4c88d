/*
 * Holds fixed string resource ids for the drawer toggle, tab selection and picker value
 * descriptions.
 */
package app.ui;

public final class StringIdRes {
    public static final int drawerToggleDescription = 2131689967;
    public static final int tabSelectedDescription = 2131691411;
    public static final int pickerValueLabel = 2131691621;
    public static final int tabNotSelectedDescription = 2131691682;
}
