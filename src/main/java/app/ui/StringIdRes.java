package app.ui;

/**
 * Raw integer resource ids rather than R references, so they do not follow resource regeneration.
 */
public final class StringIdRes {
    public static final int fragmentTagA = 2131689967;
    public static final int fragmentTagB = 2131691411;
    public static final int fragmentTagC = 2131691621;
    public static final int fragmentTagD = 2131691682;
}
