/*
 * Catalogs each device product the app knows, pairing a product id string with its platform
 * family, category, name and image resources, support link and variant number. Lookups start from
 * findByProductId, which scans the constants for a matching id. Callers then read the fixed fields
 * or ask for per-type answers such as the parent type, setup and troubleshooting links, whether
 * the dimmer setup flow applies, and a list of localized tutorial steps. Names and tutorial text
 * are resolved through AppUtils on every call, while the rest is fixed when the enum loads.
 */
package app.colors;

import com.miraro.connected.R;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum defining typical device product types and families
 */
public enum ProductType {
    /**
     * Each constant passes seventeen arguments in the constructor's parameter order.
     * OutdoorSwitch, Thermostat and InstantSwitch pass 0 for both color picker image resources, so
     * those getters return 0 rather than a drawable for them.
     */
    Switch("IDEV0001", true, ProductDevice.EmbeddedPlatform.Spruce, R.string.indoor_switch, R.string.indoor_switch_plural, R.string.indoor_switch_normalized, DeviceCategory.Light, "product_default", R.drawable.support_switch, R.drawable.picker_switch, R.drawable.colorpicker_switch, R.drawable.colorpicker_switch_led, R.drawable.ota_switch, "https://vendor.example/downloads/manuals/switch-user-manual", "https://store.vendor.example/vendor-switch/", "http://vendor.example/support/switch/", 1),
    Socket("IDEV0002", true, ProductDevice.EmbeddedPlatform.Spruce, R.string.socket, R.string.socket_plural, R.string.socket_normalized, DeviceCategory.Light, "product_socket", R.drawable.support_socket, R.drawable.picker_socket, R.drawable.colorpicker_socket, R.drawable.colorpicker_socket_led, R.drawable.ota_socket, "https://vendor.example/downloads/manuals/socket-user-manual", "https://store.vendor.example/vendor-socket/", "https://vendor.example/support/socket/", 1),
    OutdoorSwitch("IDEV0004", true, ProductDevice.EmbeddedPlatform.Spruce, R.string.outdoor_switch, R.string.outdoor_switch_plural, R.string.outdoor_switch_normalized, DeviceCategory.Other, "product_outdoor_switch", R.drawable.support_outdoorswitch, R.drawable.picker_outdoorswitch, 0, 0, R.drawable.ota_outdoor, "https://vendor.example/downloads/manuals/outdoor-switch-user-manual", "https://store.vendor.example/vendor-outdoor-switch/", "https://vendor.example/support/outdoor-switch/", 1),
    Dimmer("IDEV0009", true, ProductDevice.EmbeddedPlatform.Spruce, R.string.dimmer, R.string.dimmer_plural, R.string.dimmer_normalized, DeviceCategory.Light, "product_in_wall_switch", R.drawable.support_dimmer, R.drawable.picker_dimmer, R.drawable.colorpicker_dimmer, R.drawable.colorpicker_wall_switch_led, R.drawable.ota_wall_dimmer, "https://vendor.example/downloads/manuals/dimmer-switch-installation-guide", "https://store.vendor.example/vendor-dimmer-switch/", "https://vendor.example/support/dimmer-switch/", 2),
    Outlet("IDEV0010", true, ProductDevice.EmbeddedPlatform.Spruce, R.string.outlet, R.string.outlet_plural, R.string.outlet_normalized, DeviceCategory.Light, "product_outlet", R.drawable.support_outlet, R.drawable.picker_outlet, R.drawable.colorpicker_outlet, R.drawable.colorpicker_outlet_led, R.drawable.ota_outlet, "https://vendor.example/downloads/manuals/wall-outlet-installation-guide", "https://store.vendor.example/vendor-wall-outlet/", "https://vendor.example/support/wall-outlet/", 2),
    WallSwitch("IDEV0008", true, ProductDevice.EmbeddedPlatform.Spruce, R.string.wall_switch, R.string.wall_switch_plural, R.string.wall_switch_normalized, DeviceCategory.Light, "product_in_wall_switch", R.drawable.support_wall_switch, R.drawable.picker_wall_switch, R.drawable.colorpicker_wall_switch, R.drawable.colorpicker_wall_switch_led, R.drawable.ota_wall_switch, "https://vendor.example/downloads/manuals/wall-switch-installation-guide", "https://store.vendor.example/vendor-wall-switch/", "https://vendor.example/support/wall-switch/", 2),
    Thermostat("IDEV0005", true, ProductDevice.EmbeddedPlatform.Spruce, R.string.thermostat, R.string.thermostat_plural, R.string.thermostat_normalized, DeviceCategory.Thermostat, "product_thermostat", R.drawable.support_thermostat, R.drawable.support_thermostat, 0, 0, R.drawable.ota_thermostat, "https://vendor.example/downloads/manuals/thermostat-installation-guide", "https://store.vendor.example/vendor-thermostat/", "https://vendor.example/support/thermostat/", 0),
    /**
     * InstantSwitch is the only constant with a null category and a null image key, so getCategory
     * and getImageKey return null for it and callers must allow for that.
     */
    InstantSwitch("IDEV0020", true, ProductDevice.EmbeddedPlatform.InstantSwitch, R.string.instant_switch, R.string.instant_switch_plural, R.string.instant_switch_normalized, null, null, R.drawable.support_instant_switch, R.drawable.picker_instant_switch, 0, 0, R.drawable.is_setup_line, "https://vendor.example/downloads/manuals/instant-switch-installation-guide", "https://store.vendor.example/vendor-instant-switch/", "https://vendor.example/support/instant-switch/", 0),
    FanSwitch("IDEV0023", false, ProductDevice.EmbeddedPlatform.Spruce, R.string.fan_switch, R.string.fan_switch_plural, R.string.fan_switch_normalized, DeviceCategory.FanSwitch, "product_fan_switch", R.drawable.support_fan_switch, R.drawable.picker_fan_switch, R.drawable.colorpicker_fan_switch, R.drawable.colorpicker_fan_switch_led, R.drawable.ota_wall_switch, "https://vendor.example/downloads/manuals/wall-switch-installation-guide", "https://store.vendor.example/vendor-wall-switch/", "https://vendor.example/instinct-install-android/", 0),
    VoiceSwitch("IDEV0021", true, ProductDevice.EmbeddedPlatform.Hemlock, R.string.voice_switch, R.string.voice_switch_plural, R.string.voice_switch_normalized, DeviceCategory.Light, "product_voice_switch", R.drawable.support_voice_switch, R.drawable.picker_voice_switch, R.drawable.colorpicker_wall_switch, R.drawable.colorpicker_wall_switch_led, R.drawable.ota_wall_switch, "https://vendor.example/downloads/manuals/wall-switch-installation-guide", "https://store.vendor.example/vendor-wall-switch/", "https://vendor.example/support/wall-switch/", 2),
    /**
     * CarCharger uses the literal id string UNKNOWN, is unsupported, and reuses the wall switch
     * images and links.
     */
    CarCharger("UNKNOWN", false, ProductDevice.EmbeddedPlatform.Unknown, R.string.car_charger, R.string.car_charger_plural, R.string.car_charger_normalized, DeviceCategory.Light, "product_in_wall_switch", R.drawable.support_wall_switch, R.drawable.picker_wall_switch, R.drawable.colorpicker_wall_switch, R.drawable.colorpicker_wall_switch_led, R.drawable.ota_wall_switch, "https://vendor.example/downloads/manuals/wall-switch-installation-guide", "https://store.vendor.example/vendor-wall-switch/", "https://vendor.example/support/wall-switch/", 0);

    private final String productId;
    /**
     * False only for FanSwitch and CarCharger; isSupported reports it unchanged.
     */
    private final boolean supported;
    /**
     * Spruce for most constants; InstantSwitch, VoiceSwitch and CarCharger each name a different
     * platform.
     */
    private final ProductDevice.EmbeddedPlatform family;
    private final int nameRes;
    private final int pluralNameRes;
    private final DeviceCategory category;
    private final String imageKey;
    private final int supportImageRes;
    /**
     * Thermostat passes its support image here as well, so getIconResource and getSupportImageRes
     * return the same resource for it.
     */
    private final int pickerImageRes;
    private final int colorPickerImageRes;
    private final int colorPickerLedImageRes;
    private final int otaImageRes;
    private final String supportUrl;

    /**
     * Switch, Socket and OutdoorSwitch use 1; Dimmer, Outlet, WallSwitch and VoiceSwitch use 2;
     * Thermostat, InstantSwitch, FanSwitch and CarCharger use 0.
     */
    private final int variant;

    ProductType(String productId, boolean supported, ProductDevice.EmbeddedPlatform family, int nameRes, int pluralNameRes, int normalizedNameRes, DeviceCategory category, String imageKey, int supportImageRes, int pickerImageRes, int colorPickerImageRes, int colorPickerLedImageRes, int otaImageRes, String manualUrl, String storeUrl, String supportUrl, int variant) {
        // Copies the per-constant arguments into final fields once, when the enum class loads;
        // nothing here checks them, so a null category or a zero resource passes through as given.
        this.productId = productId;
        this.supported = supported;
        this.family = family;
        this.nameRes = nameRes;
        this.pluralNameRes = pluralNameRes;
        this.category = category;
        this.imageKey = imageKey;
        this.supportImageRes = supportImageRes;
        this.pickerImageRes = pickerImageRes;
        this.colorPickerImageRes = colorPickerImageRes;
        this.colorPickerLedImageRes = colorPickerLedImageRes;
        this.otaImageRes = otaImageRes;
        this.supportUrl = supportUrl;
        this.variant = variant;
    }

    /**
     * Find type by product id
     *
     * @param productId Product id
     *
     * @return Product type
     */
    public static ProductType findByProductId(String productId) {
        // Linear scan in declaration order that returns the first constant whose id equals the
        // argument; a null or unmatched id yields null, so callers must handle a missing type.
        // Looking up the string UNKNOWN returns CarCharger.
        for (ProductType productType : values()) {
            if (productType.getProductId() != null && productType.getProductId().equals(productId)) {
                return productType;
            }
        }
        return null;
    }

    /**
     * Get the support URL
     *
     * @return The support URL
     */
    public String getSupportUrl() {
        return supportUrl;
    }

    /**
     * Get the header image key
     *
     * @return The header image key
     */
    public String getImageKey() {
        return imageKey;
    }

    /**
     * Get category
     *
     * @return Category
     */
    public DeviceCategory getCategory() {
        return category;
    }

    /**
     * Get parent type (usually for like a switch and socket)
     *
     * @return Parent type
     */
    public ProductType getParentType() {
        // Switch, OutdoorSwitch and Socket all share InstantSwitch as parent; WallSwitch and
        // Dimmer return themselves, Outlet returns WallSwitch, and Thermostat and InstantSwitch
        // have no parent.
        switch (this) {
            case Switch:
            case OutdoorSwitch:
            case Socket:
                return InstantSwitch;
            case Thermostat:
                return null;
            case WallSwitch:
                return ProductType.WallSwitch;
            case Dimmer:
                return ProductType.Dimmer;
            case Outlet:
                return ProductType.WallSwitch;
            case InstantSwitch:
                return null;
        }
        // FanSwitch, VoiceSwitch and CarCharger match no case above and reach this line, so their
        // parent is InstantSwitch.
        return ProductType.InstantSwitch;
    }

    /**
     * Get the product name
     *
     * @return Product name
     */
    public String getName() {
        // Looked up from the string resource on each call rather than cached, so the text follows
        // the app's current resources.
        return AppUtils.getAppString(nameRes);
    }

    /**
     * Get the product plural name
     *
     * @return Product plural name
     */
    public String getPluralName() {
        return AppUtils.getAppString(pluralNameRes);
    }

    /**
     * Get the product family
     *
     * @return Product family
     */
    public ProductDevice.EmbeddedPlatform getFamily() {
        return family;
    }

    /**
     * Get is the device type supported in the app
     *
     * @return Is the device type supported in the app
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * Get the variant
     *
     * @return The variant
     */
    public int getVariant() {
        return variant;
    }

    /**
     * Get the product id
     *
     * @return The product id
     */
    public String getProductId() {
        return productId;
    }

    /**
     * Get the color picker image resource
     *
     * @return The image resource for the color picker page
     */
    public int getColorPickerImageRes() {
        return colorPickerImageRes;
    }

    /**
     * Get the color picker led image resource
     *
     * @return The image resource for the color picker page, LED indication
     */
    public int getColorPickerLedImageRes() {
        return colorPickerLedImageRes;
    }

    /**
     * Get the OTA image resource
     *
     * @return OTA image resource
     */
    public int getOtaImageRes() {
        return otaImageRes;
    }

    /**
     * Get the troubleshoot url
     *
     * @param step Step (0 - Default)
     *
     * @return Troubleshoot url
     */
    public String getTroubleshootUrl(int step) {
        // Only WallSwitch and Dimmer have troubleshooting links: step 1 and step 2 pick specific
        // pages, and any other step, including 0 or a negative number, gives the general setup
        // article. Every branch returns, so neither case runs into the next.
        switch (this) {
            case WallSwitch:
                if (step == 1) return "https://vendor.example/supportWallSwitchFindPrimary";
                else if (step == 2) return "https://vendor.example/supportWallSwitchWontPair";
                else return "https://support.vendor.example/hc/en-us/articles/360000201827-Setting-up-Wall-Switch-on-Android";
            case Dimmer:
                if (step == 1) return "https://vendor.example/supportDimmerSwitchFindPrimary";
                else if (step == 2) return "https://vendor.example/supportDimmerSwitchWontPair";
                else return "https://support.vendor.example/hc/en-us/articles/360000200048-Setting-Up-Dimmer-Switch-on-Android";
        }
        // Each other product type has no troubleshooting link and gets null.
        return null;
    }

    /**
     * Get the app setup url
     *
     * @return App setup url
     */
    public String getAppSetupUrl() {
        // Seven types each map to their own setup page.
        switch (this) {
            case Switch:
                return "https://vendor.example/supportSwitchAppSetup";
            case OutdoorSwitch:
                return "https://vendor.example/supportOutdoorSwitchAppSetup";
            case Socket:
                return "https://vendor.example/supportSocketAppSetup";
            case Thermostat:
                return "https://vendor.example/supportThermostatAppSetup";
            case WallSwitch:
                return "https://vendor.example/supportWallSwitchAppSetup";
            case Dimmer:
                return "https://vendor.example/supportDimmerSwitchAppSetup";
            case Outlet:
                return "https://vendor.example/supportWallOutletAppSetup";
        }
        // InstantSwitch, FanSwitch, VoiceSwitch and CarCharger have no setup page and get null.
        return null;
    }

    /**
     * Get support image resource
     *
     * @return The support image resource
     */
    public int getSupportImageRes() {
        return supportImageRes;
    }

    /**
     * Get the product picker image resource
     *
     * @return The picker image resource
     */
    public int getIconResource() {
        // Backed by the picker image field.
        return pickerImageRes;
    }

    /**
     * Get if setup uses the dimmer flow
     *
     * @return If setup uses the dimmer flow
     */
    public boolean usesDimmerSetup() {
        // True only for WallSwitch and Dimmer; Outlet, FanSwitch and every other type return
        // false.
        switch (this) {
            case WallSwitch:
            case Dimmer:
                return true;
        }
        return false;
    }

    /**
     * Get a list of tutorial steps
     *
     * @return A list of tutorial steps
     */
    public List<String> getTutorialSteps() {
        // A new list is built on each call, so a caller may change it without affecting later
        // results.
        List<String> list = new ArrayList<>();
        // The localized name is fetched once and formatted into every step string.
        String name = getName();
        // Switch, OutdoorSwitch, Socket, Thermostat and Outlet get three steps, and WallSwitch,
        // Dimmer and FanSwitch get two; the second step is the tutorial_bp_close text in every
        // case.
        switch (this) {
            case Switch:
            case OutdoorSwitch:
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_plugged_in, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_close, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_led_blue, name));
                break;
            case Socket:
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_screwed_in, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_close, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_led_blue, name));
                break;
            case Thermostat:
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_wired, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_close, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_pairing_mode, name));
                break;
            case WallSwitch:
            case Dimmer:
            case FanSwitch:
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_installed, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_close, name));
                break;
            case Outlet:
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_wired, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_close, name));
                list.add(AppUtils.getFormattedString(R.string.tutorial_bp_led_blue, name));
                break;
        }
        // InstantSwitch, VoiceSwitch and CarCharger match no case and get an empty list, never
        // null.
        return list;
    }
}
