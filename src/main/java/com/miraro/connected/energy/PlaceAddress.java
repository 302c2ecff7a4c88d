/*
 * Holds one address as a place id, full text, a two-line split and coordinates. It can be built
 * from a Places autocomplete prediction, from a Place, from defaults, or from the JSON written by
 * toJson. The country is judged from the end of the full text, and getState extracts a two-letter
 * code that EnergyRates passes to its state rate lookup.
 */
package com.miraro.connected.energy;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAddress {

    private String placeId;
    private String fullText;
    private String primaryText;
    private String secondaryText;
    private LatLng latLng;

    private boolean isCanada() {
        // These are only suffix checks on fullText, so text ending in other forms of the country
        // name is not recognized.
        return fullText.endsWith("CAN") || fullText.endsWith("Canada");
    }

    private boolean isUsa() {
        return fullText.endsWith("USA") || fullText.endsWith("United States");
    }

    public PlaceAddress(AutocompletePrediction prediction) {
        this.placeId = prediction.getPlaceId();
        this.fullText = prediction.getFullText(null).toString();
        this.primaryText = prediction.getPrimaryText(null).toString();
        this.secondaryText = prediction.getSecondaryText(null).toString();
        // A prediction carries no coordinates here, so they default to 0,0.
        this.latLng = new LatLng(0,0);
    }

    public PlaceAddress(Place place) {
        this.placeId = place.getId();
        this.fullText = place.getAddress() != null ? place.getAddress().trim() : "";
        // Only the first comma becomes a line break, so "A, B, C" gives primary "A" and secondary
        // "B, C". Text with no comma leaves the secondary line empty.
        String[] split = fullText.replaceFirst(",", "\n").split("\\n");
        this.primaryText = split != null && split.length > 0 ? split[0].trim() : "";
        this.secondaryText = split != null && split.length > 1 ? split[1].trim() : "";
        this.latLng = place.getLatLng();
    }

    public PlaceAddress() {
        this.placeId = "0";
        this.fullText = "";
        this.primaryText = "";
        this.secondaryText = "";
        this.latLng = new LatLng(0,0);
    }

    public PlaceAddress(JSONObject json) {
        // Defaults are set first. If a key is missing, the exception stops parsing, and the fields
        // not yet read keep their defaults.
        this();
        try {
            this.placeId = json.getString("place_id");
            this.fullText = json.getString("full_text");
            this.primaryText = json.getString("primary_text");
            this.secondaryText = json.getString("secondary_text");
            this.latLng = new LatLng(
                    json.getDouble("latitude"),
                    json.getDouble("longitude"));
        } catch (JSONException e) {
        }
    }

    public String getTwoLineText() {
        return primaryText + "\n" + secondaryText;
    }

    public String getFullText() {
        return fullText;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public String getState() {

        // Addresses outside the US and Canada get the R.string.us string instead of a state code.
        if (!isUsOrCanada()) {
            return AppUtils.getAppString(R.string.us);
        }

        String state = "";
        // Matches two capitals with a space before them and a space or comma after them. The loop
        // keeps the last match, so "X, AB 00000, USA" yields "AB", and "USA" itself never matches
        // because a third letter follows. With no match the result is "".
        Pattern pattern = Pattern.compile("( [A-Z]{2} )|( [A-Z]{2},)");
        Matcher matcher = pattern.matcher(fullText);

        while (matcher.find()) {
            state = matcher.group().replaceAll(",", "").trim();
        }

        return state;
    }

    public boolean isUsOrCanada() {
        return isUsa() || isCanada();
    }

    public boolean isEmpty() {
        // True for the default constructor and for a Place that has no address.
        return getFullText().equals("");
    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("place_id", placeId);
            json.put("full_text", fullText);
            json.put("primary_text", primaryText);
            json.put("secondary_text", secondaryText);
            json.put("latitude", this.latLng.latitude);
            json.put("longitude", this.latLng.longitude);
        } catch (JSONException e) {}

        return json;
    }
}
