/*
 * Static Android view helpers: walking a view tree to clear click listeners or cancel touches,
 * hiding the keyboard, converting dp, looking up screen height and colors, checking key events,
 * moving accessibility focus, and setting an activity's orientation and soft-input mode.
 */
package app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

public final class ViewUtils {

    /**
     * Walks the tree depth-first, removing click and long-click listeners from every view; any
     * exception is caught and dropped, which ends the walk at that point without reporting it.
     */
    public static void clearClickListeners(View rootView) {
        try{
            if (rootView != null) {
                rootView.setOnClickListener(null);
                rootView.setOnLongClickListener(null);
                if (rootView instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) rootView;
                    int count = group.getChildCount();
                    for (int i = 0; i < count; i++) {
                        clearClickListeners(group.getChildAt(i));
                    }
                }
            }
        }catch(Exception e){}
    }

    /**
     * Children are handled before their parent, so the deepest views receive ACTION_CANCEL first,
     * and only views with a background receive it.
     */
    public static void cancelTouches(ViewGroup layout) {
        if (layout == null) {
            return;
        }
        for (int i = 0, count = layout.getChildCount();  i < count; i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                cancelTouches((ViewGroup) child);
            }

            if (child.getBackground() != null) {
                //send action cancel on every child with a background
                MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                child.dispatchTouchEvent(cancelEvent);
            }
        }

        if (layout.getBackground() != null) {
            //send action cancel on given layout
            MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            layout.dispatchTouchEvent(cancelEvent);
        }
    }


    /**
     * A null view does nothing; the input method service is taken from the view's own context.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same as the one-argument version, but uses the context the caller supplies.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static float dpToPixels(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi over 160 is the dp-to-pixel scale; for example, 16 dp at 480 dpi gives 48 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    public static int dpToPixelsInt(Context context, int dp) {
        float pix = dpToPixels(context, dp);
        // The cast truncates, so 10.7 px becomes 10.
        return (int)pix;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // Height in pixels of the activity's default display, as its DisplayMetrics report it.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        return height;
    }

    @SuppressWarnings("deprecation")
    public static int getColorCompat(Context context, int colorResId) {
        // Context.getColor exists from API 23 (M); older versions go through the deprecated
        // Resources.getColor, which the annotation silences.
        int colorValue = ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) ? context.getColor(colorResId) : context.getResources().getColor(colorResId);
        return colorValue;
    }

    public static String getStringRes(Context context, int id) {
        String stringValue = context.getString(id);
        return stringValue;
    }

    public static boolean isBackKeyUp(KeyEvent event) {
        // Only the release of Back counts, so the down event of the same press returns false.
        boolean isBack =
                (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
        return isBack;
    }

    // Space only counts as enter when consumeSpaceKey is set
    public static boolean isEnterKeyUp(KeyEvent event, boolean consumeSpaceKey) {
        int keyCode = event.getKeyCode();
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // DPAD center, Enter and numpad Enter count only when released.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
                if (event.getAction() == KeyEvent.ACTION_UP && consumeSpaceKey) {
                    return true;
                }
                break;
        }
        return false;
    }

    public static boolean isAccessibilityTouchEnabled(Context context) {
        AccessibilityManager service = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean enabled = service.isEnabled();
        boolean touchEnabled = service.isTouchExplorationEnabled();
        // Accessibility can be on without touch exploration, so true requires both to be on.
        return enabled && touchEnabled;
    }

    public static void focusViewById(Activity activity, int layoutViewId) {
        View view = activity.findViewById(layoutViewId);
        focusView(view);
    }

    public static void focusView(View view) {
        // Focus and the accessibility event are skipped in the layout editor. A null view, as
        // focusViewById passes when the id is not found, throws NullPointerException here.
        if (view.isInEditMode()) {
            return;
        }
        view.requestFocus();
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    public static void setFullUserOrientation(Activity activity) {
        // FULL_USER follows the sensor within the rotation the user allows, undoing the portrait
        // or landscape locks below.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }
    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void lockLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(int id, View root) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the result is
        // assigned, and an id that is not found returns null.
        return (T) root.findViewById(id);
    }

    public static void hide(View view) {
        // GONE also removes the view from layout, unlike INVISIBLE.
        view.setVisibility(View.GONE);
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void setAdjustNothing(Activity activity) {
        // ADJUST_NOTHING leaves the window as it is when the keyboard opens, ADJUST_PAN shifts it
        // so the focused view stays visible, and ADJUST_RESIZE shrinks it to fit above the
        // keyboard.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    public static void setAdjustPan(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public static void setAdjustResize(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

}
