package app.colors;

import com.miraro.connected.R;

/**
 * Enum to represent different bulb types
 */
public enum BulbType {
    /**
     * Arguments are image, min, low, mediumLow, medium, high, max. For LED that gives min 1, low
     * 8, mediumLow 40, medium 60, high 85, max 100; only low and high differ between bulb types.
     */
    LED(R.drawable.bulb_led, 1, 8, 40, 60, 85, 100),
    CFL(R.drawable.bulb_cfl, 1, 15, 40, 60, 75, 100),
    Incandescent(R.drawable.bulb_incandescent, 1, 12, 40, 60, 100, 100),
    Unknown(R.drawable.bulb_unknown, 1, 10, 40, 60, 80, 100);

    private final int imageRes;
    private final int minLevel;
    private final int mediumLowLevel;
    private final int lowLevel;
    private final int mediumLevel;
    private final int maxLevel;
    private final int highLevel;

    /**
     * Parameter order (low before mediumLow, high before max) differs from field order. Assignment
     * is by name, so swapping arguments in a constant silently swaps those levels.
     */
    BulbType(int imageRes, int minLevel, int lowLevel, int mediumLowLevel, int mediumLevel, int highLevel, int maxLevel) {
        this.imageRes = imageRes;
        this.minLevel = minLevel;
        this.mediumLowLevel = mediumLowLevel;
        this.lowLevel = lowLevel;
        this.mediumLevel = mediumLevel;
        this.maxLevel = maxLevel;
        this.highLevel = highLevel;
    }

    /**
     * Get the high level
     *
     * @return The high level
     */
    public int getHighLevel() {
        return highLevel;
    }

    /**
     * Get the max level
     *
     * @return The max level
     */
    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Get the medium level
     *
     * @return The medium level
     */
    public int getMediumLevel() {
        return mediumLevel;
    }

    /**
     * Get image resource
     *
     * @return The image resource
     */
    public int getImageRes() {
        return imageRes;
    }

    /**
     * Get the low level
     *
     * @return The low level
     */
    public int getLowLevel() {
        return lowLevel;
    }

    /**
     * Get medium low level
     *
     * @return The medium low level
     */
    public int getMediumLowLevel() {
        return mediumLowLevel;
    }

    /**
     * Get the minimum level
     *
     * @return The minimum level
     */
    public int getMinLevel() {
        return minLevel;
    }
}
