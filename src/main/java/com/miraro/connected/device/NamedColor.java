/*
 * Holds a color as a three-element HSV float array plus an optional name, converting between
 * Android color ints, the HSV array and a colon-separated text form. toString writes
 * hue:saturation:value:name, which the single-string constructor parses back, so the two formats
 * must stay in step.
 */
package com.miraro.connected.device;

import android.graphics.Color;

import app.ui.util.MathUtils;

public class NamedColor {

    private float[] hsv = new float[3];
    private String name;

    public NamedColor() {
        this.name = null;
    }

    public NamedColor(String colorValue) {
        // Limit 4 keeps any colons inside the name in the last part, e.g. "120:0.5:0.8:A:B" gives
        // hue 120, saturation 0.5, value 0.8 and name "A:B"; a two-part string is read as
        // colorInt:name instead.
        String[] parts = colorValue.split(":", 4);
        if (parts.length == 2) {
            this.name = parts[1];
            Color.colorToHSV(Integer.valueOf(parts[0]), this.hsv);
            this.hsv[0] = (float) Math.round(this.hsv[0]);
            this.hsv[1] = MathUtils.roundToDecimals(this.hsv[1], 2);
            this.hsv[2] = MathUtils.roundToDecimals(this.hsv[2], 2);
            return;
        }
        this.name = parts[3];
        this.hsv[0] = Float.parseFloat(parts[0]);
        this.hsv[1] = Float.parseFloat(parts[1]);
        this.hsv[2] = Float.parseFloat(parts[2]);
    }

    public NamedColor(String name, int color) {
        this.name = name;
        Color.colorToHSV(color, this.hsv);
        this.hsv[0] = (float) Math.round(this.hsv[0]);
        this.hsv[1] = MathUtils.roundToDecimals(this.hsv[1], 2);
        this.hsv[2] = MathUtils.roundToDecimals(this.hsv[2], 2);
    }

    public NamedColor(String name, float[] hsv) {
        this.name = name;
        // Keeps the caller's array itself rather than a copy, unlike setHsv and getHsv, which copy
        // three elements.
        this.hsv = hsv;
    }

    public float[] getHsv() {
        float[] copy = new float[3];
        System.arraycopy(this.hsv, 0, copy, 0, 3);
        return copy;
    }

    public String getName() {
        return this.name;
    }

    public void setHsv(float[] hsv) {
        System.arraycopy(hsv, 0, this.hsv, 0, 3);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return Math.round(this.hsv[0]) + ":" + MathUtils.roundToDecimals(this.hsv[1], 2) + ":" + MathUtils.roundToDecimals(this.hsv[2], 2) + ":" + this.name;
    }

    public int toColor() {
        return Color.HSVToColor(this.hsv);
    }
}
