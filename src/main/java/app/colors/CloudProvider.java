/*
 * Lists the cloud providers the app can use, maps a stored position back to a constant, and turns
 * each constant into a display name from app string resources.
 */
package app.colors;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

/**
 * Enum holding the different supported cloud providers
 */
public enum CloudProvider {
    None,
    GoogleDrive,
    Dropbox,
    OneDrive,
    Box;

    /**
     * Find by index
     *
     * @param index Index
     * @return Cloud provider
     */
    public static CloudProvider fromIndex(int index) {
        int i = 0;
        for (CloudProvider provider : values()) {
            if (i == index) {
                return provider;
            }
            i++;
        }
        // Indexes past the last constant, or negative ones, fall back to Box; fromIndex(9) returns
        // Box.
        return CloudProvider.Box;
    }

    @Override
    public String toString() {
        switch (this) {
            case None:
                // None shows as an empty label, not a resource string.
                return "";
            case GoogleDrive:
                return AppUtils.getAppString(R.string.google_drive);
            case Dropbox:
                return AppUtils.getAppString(R.string.dropbox);
            case OneDrive:
                return AppUtils.getAppString(R.string.one_drive);
            case Box:
                default:
                return AppUtils.getAppString(R.string.box);
        }
    }
}
