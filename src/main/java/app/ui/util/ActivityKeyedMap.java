/*
 * A HashMap from strings to ScreenManager that also records the class name of the activity it was
 * built for.
 */
package app.ui.util;

import android.app.Activity;

import app.screen.ScreenManager;

import java.util.HashMap;

public class ActivityKeyedMap extends HashMap<String, ScreenManager> {

    private String activityName;

    /**
     * Only the class name is kept, not the activity itself.
     */
    public ActivityKeyedMap(Activity activity) {
        this.activityName = activity.getClass().getName();
    }

    public String getActivityName() {
        return activityName;
    }


}
