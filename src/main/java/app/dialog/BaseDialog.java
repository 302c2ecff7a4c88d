/*
 * Base class for the app's dialogs. The constructor makes each new instance the static current
 * dialog, and a static globalShowing flag lets only one show request through until some dialog is
 * dismissed. Showing goes through showWithWidth, which waits in 100 ms steps while the main
 * activity is paused, then calls the framework show and sets the window width to a percentage of
 * the visible frame: 85 by default, 90 for showSlow. The height is capped when the window gains
 * focus. Each instance is registered on the event bus while attached to a window, and subclasses
 * override accept to react to events.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;

import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.AppUtils;

abstract public class BaseDialog extends Dialog implements Filter {

    /**
     * Holds the most recently constructed dialog. The constructor sets it and dismiss replaces it
     * with a new FallbackDialog, so it is null only after clearCurrent.
     */
    @SuppressLint("StaticFieldLeak")
    private static BaseDialog currentDialog;

    /**
     * Shared by all instances. It is true from the first show request until a dialog is dismissed
     * or a show hits a bad token, and while it is true show, showDelayed and showSlow do nothing.
     */
    private static boolean globalShowing;
    private final Handler handler = new Handler();
    final Context context;
    /**
     * A pending delayed show checks this flag, so a dialog dismissed before its delay runs out is
     * never displayed.
     */
    private boolean dismissed = false;

    BaseDialog(Context context) {
        super(context, R.style.DialogNoTitle);
        this.context = context;
        currentDialog = this;
        setCanceledOnTouchOutside(false);
    }

    public static void clearCurrent() {
        currentDialog = null;
    }

    /**
     * When clearCurrent has left the reference null, a FallbackDialog is built on the main
     * activity context, and its constructor makes it current.
     */
    public static BaseDialog getCurrent() {
        return currentDialog != null ? currentDialog : createFallback();
    }

    private static FallbackDialog createFallback() {
        return new FallbackDialog();
    }

    /**
     * Posted by showWithWidth while the main activity is paused, so the show is retried every 100
     * ms until it resumes.
     */
    private void retryShowWidth(final int widthPct) {
        showWithWidth(widthPct);
    }

    private void retryShowWidthDelayed(final int widthPct) {
        showWithWidth(widthPct);
    }

    // limits the dialog to 90% of the visible frame when it is taller than the screen
    private void adjustHeight() {
        // Example: a decor height of 2000 and a screen height of 1800 with a visible frame of 1700
        // gives a height of 1530. Otherwise the window is fixed at its measured decor height.
        int dialogHeight = getWindow().getDecorView().getHeight();
        int screenHeight = AppUtils.getScreenHeight();
        if (dialogHeight > screenHeight) {
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            int frameHeight = rect.height();
            int attachedHeight = (int) (frameHeight * 0.90f);
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.copyFrom(window.getAttributes());
            windowParams.height = attachedHeight;
            getWindow().setAttributes(windowParams);
        }
        else {
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.copyFrom(window.getAttributes());
            windowParams.height = dialogHeight;
            getWindow().setAttributes(windowParams);
        }
    }

    private void showDefault() {
        showWithWidth(85);
    }

    /**
     * Does nothing if the dialog was dismissed or no show request holds the shared flag.
     */
    private void showWithWidth(final int widthPct) {
        if (ActivityMain.isPaused()) {
            handler.postDelayed(() -> retryShowWidth(widthPct), 100);
            return;
        }
        if (!dismissed && globalShowing) {
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            int frameWidth = rect.width();
            // Example: a frame width of 1080 at 85 percent gives (int) (1080 * 0.85f) = 918
            // pixels.
            int attachedWidth = (int) (frameWidth * (widthPct / 100f));
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.copyFrom(window.getAttributes());
            windowParams.width = attachedWidth;
            try {
                super.show();
            }
            catch (WindowManager.BadTokenException ex) {
                // the window token is no longer valid
                ex.printStackTrace();
                // Clearing the flag lets later show requests through after a failed show.
                globalShowing = false;
            }
            getWindow().setAttributes(windowParams);
        }
    }

    /**
     * The flag is claimed at once, so requests made during the delay are ignored. On API 21 and
     * later the show is posted after delayMs; below that it shows immediately.
     */
    private void showDelayedWithWidth(final int delayMs, final int widthPct) {
        if (!globalShowing) {
            globalShowing = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new Handler().postDelayed(() -> retryShowWidthDelayed(widthPct), delayMs);
            }
            else {
                showWithWidth(widthPct);
            }
        }
    }

    /**
     * Marks the dialog dismissed at once, so no pending show can display it. The shared flag stays
     * set until dismiss runs 200 ms later on API 21 and later.
     */
    public void dismissDelayed() {
        dismissed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new Handler().postDelayed(this::dismiss, 200);
        }
        else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Clearing the shared flag lets the next dialog show, and the fallback makes sure
        // getCurrent no longer returns this instance.
        globalShowing = false;
        dismissed = true;
        currentDialog = new FallbackDialog();
        super.dismiss();
    }

    @Override
    public boolean accept(Event2 event) {
        // By default no event is handled, and false is returned.
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to the window, so a dialog receives events only while it is
        // attached.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // adjustHeight runs on each focus gain, after layout has given the decor view its
            // height.
            adjustHeight();
        }
    }

    /**
     * An empty hook that subclasses may override.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int reqCode, String permissions[], int[] grantResults) {
    }

    /**
     * Waits 100 ms on API 21 and later, the same as showDelayed(100).
     */
    void showNoDelay() {
        showDelayed(100);
    }

    void showDelayed(final int delayMs) {
        if (!globalShowing) {
            globalShowing = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                handler.postDelayed(this::showDefault, delayMs);
            }
            else {
                showDefault();
            }
        }
    }

    /**
     * Uses 90 percent width instead of the default 85.
     */
    void showSlow(final int delayMs) {
        showDelayedWithWidth(delayMs, 90);
    }

    @Override
    public void show() {
        // Ignored while any dialog holds the shared showing flag.
        if (!globalShowing) {
            globalShowing = true;
            showDefault();
        }
    }

    /**
     * Has no content of its own and is built on the main activity's current context; it stands in
     * as the current dialog.
     */
    public static class FallbackDialog extends BaseDialog {

        FallbackDialog() {
            super(ActivityMain.getCurrentContext());
        }

    }
}
