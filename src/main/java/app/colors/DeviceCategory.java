package app.colors;

/**
 * Device category enum
 */
public enum DeviceCategory {
    Light,
    NightLight,
    Fan,
    Thermostat,
    Other,
    Brightness,
    FanSwitch;

    /**
     * Find type from code
     *
     * @param code Code
     * @return Device category
     */
    public static DeviceCategory fromIndex(int code) {
        // Codes do not follow declaration order: 3 is FanSwitch, and Thermostat has no code. Any
        // value outside 0 to 4 gives Brightness.
        switch (code) {
            case 0:
                return Light;
            case 1:
                return NightLight;
            case 2:
                return Fan;
            case 3:
                return FanSwitch;
            case 4:
                return Other;
        }
        return Brightness;
    }

    /**
     * Find device category by legacy code
     *
     * @param code Legacy code
     * @return Device category
     */
    public static DeviceCategory fromLegacyIndex(int code) {
        // 0 is Light, 1 is Fan, and every other code becomes Other.
        switch (code) {
            case 0:
                return Light;
            case 1:
                return Fan;
        }
        return Other;
    }

    /**
     * Get legacy enum index code
     *
     * @return Code
     */
    public int getCode() {
        // Pairs with fromLegacyIndex, not fromIndex. Every category except Light and Fan gives 2,
        // which reads back as Other, so NightLight, Thermostat and the rest don't survive a round
        // trip.
        switch (this) {
            case Light:
                return 0;
            case Fan:
                return 1;
            default:
                return 2;
        }
    }
}
