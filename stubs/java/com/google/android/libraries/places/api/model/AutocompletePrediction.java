/* Stand-in for the Places SDK for Android (com.google.android.libraries.places): see api/LocalPlacesClient. */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String placeId;
    private final String fullText;
    private final String primaryText;
    private final String secondaryText;

    private AutocompletePrediction(String placeId, String fullText, String primaryText, String secondaryText) {
        this.placeId = placeId;
        this.fullText = fullText;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    /** Splits the address at its first comma into primary and secondary text, as Places does for addresses. */
    public static AutocompletePrediction newInstance(String placeId, String fullText) {
        int comma = fullText.indexOf(',');
        return comma < 0 ? new AutocompletePrediction(placeId, fullText, fullText, "")
                : new AutocompletePrediction(placeId, fullText, fullText.substring(0, comma).trim(), fullText.substring(comma + 1).trim());
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The style would mark the matched parts; these texts are returned unstyled. */
    public SpannableString getFullText(CharacterStyle style) {
        return new SpannableString(fullText);
    }

    public SpannableString getPrimaryText(CharacterStyle style) {
        return new SpannableString(primaryText);
    }

    public SpannableString getSecondaryText(CharacterStyle style) {
        return new SpannableString(secondaryText);
    }
}
