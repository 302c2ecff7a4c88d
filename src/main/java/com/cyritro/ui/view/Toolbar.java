/*
 * Builds a toolbar by inflating a fixed child layout into this RelativeLayout and configuring its
 * title, left and right text options, and its back, close, hamburger and overflow buttons from
 * styled XML attributes. The constructor reads every attribute into fields and then runs the setup
 * methods; each setup method finds its child view by id and applies the matching fields. The
 * public setters change a field and rerun the setup methods that depend on it. Clicks go to a
 * ToolbarListener held through a weak reference that starts as a shared no-op listener, while
 * drawer and overflow actions go to the navigation of the hosting context, which must implement
 * NavHost.
 */
package com.cyritro.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.ColorIds;
import app.ui.DefaultAnimIds;
import com.miraro.connected.R;
import app.ui.LayoutIds;
import app.ui.StringIdRes;
import app.ui.StyleableRes;
import app.ui.drawer.NavHost;
import app.screen.BaseScreen;
import app.ui.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * An Android toolbar view, customizable via XML attributes.
 */
public class Toolbar extends RelativeLayout {

    /**
     * Set as this view's tag in the constructor, so other code can find the toolbar by tag.
     */
    public static String TAG = "iDev_Toolbar";

    /**
     * When true, the close button takes the place of the back button, and the back button is
     * hidden even if hasBackButton is true.
     */
    private boolean hasCloseButton;

    private String leftOptionText;
    private String rightOptionText;
    private String title;

    private boolean leftOptionEnabled;
    private boolean rightOptionEnabled;

    private boolean hasBackButton;
    private boolean hasDrawerMenu;
    private boolean hasOverflowMenu;

    private int titleColor;
    private int iconColor;
    private int leftOptionColor;
    private int rightOptionColor;
    private int backgroundColor;
    private int backButtonBackgroundResId;
    /**
     * 0 means no background is set and the option keeps the one from the inflated layout.
     */
    private int rightOptionBackgroundResId;

    /**
     * Weak, so the toolbar does not keep its listener alive; get() returns null once the listener
     * has been garbage collected, which is why some callers check for null.
     */
    private WeakReference<ToolbarListener> toolbarListener;

    /**
     * This static field holds the no-op listener strongly, so the default weak reference is never
     * cleared.
     */
    private static final ToolbarListener NO_OP_TOOLBAR_LISTENER = new NoOpToolbarListener();

    /**
     * Kept so that a later setupDrawer call can remove the previous toggle from the DrawerLayout
     * before adding a new one.
     */
    private ActionBarDrawerToggle drawerToggle;

    public Toolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTag(TAG);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.toolbar);

        title = a.getString(StyleableRes.toolbarTitle);
        leftOptionText = a.getString(StyleableRes.toolbarLeftOptionText);
        rightOptionText = a.getString(StyleableRes.toolbarRightOptionText);
        backgroundColor = a.getColor(StyleableRes.toolbarBackgroundColor, ViewUtils.getColorCompat(context, ColorIds.defaultBackground));
        titleColor = a.getColor(StyleableRes.toolbarTitleColor, ViewUtils.getColorCompat(context, ColorIds.defaultText));
        iconColor = a.getColor(StyleableRes.toolbarIconColor, ViewUtils.getColorCompat(context, ColorIds.defaultText));
        leftOptionColor = a.getColor(StyleableRes.toolbarLeftOptionColor, ViewUtils.getColorCompat(context, ColorIds.defaultText));
        backButtonBackgroundResId = a.getResourceId(StyleableRes.toolbarBackButtonBackgroundResource, R.drawable.toolbar_button_background);

        rightOptionColor = a.getColor(StyleableRes.toolbarRightOptionColor, ViewUtils.getColorCompat(context, ColorIds.accent));
        rightOptionBackgroundResId = a.getResourceId(StyleableRes.toolbarRightOptionBackgroundResource, 0);
        leftOptionEnabled = a.getBoolean(StyleableRes.toolbarLeftOptionEnabled, true);
        rightOptionEnabled = a.getBoolean(StyleableRes.toolbarRightOptionEnabled, true);
        hasBackButton = a.getBoolean(StyleableRes.toolbarHasBackButton, true);
        hasDrawerMenu = a.getBoolean(StyleableRes.toolbarHasDrawerMenu, false);
        hasOverflowMenu = a.getBoolean(StyleableRes.toolbarHasOverflowMenu, false);
        hasCloseButton = a.getBoolean(StyleableRes.toolbarHasCloseButton, false);

        // Set before the setup calls below, because setupDrawer and setupOverflowMenu query the
        // listener; the no-op listener returns null screens, so nothing is installed yet.
        toolbarListener = new WeakReference<>(NO_OP_TOOLBAR_LISTENER);

        a.recycle();

        // Inflates the child layout into this view; every setup call after this finds its views by
        // id, so inflation must come first.
        inflate(getContext(), LayoutIds.toolbarLayout, this);

        setupTitle();

        setupLeftLayout();

        setupLeftOption();

        setBackButtonBackgroundResource(backButtonBackgroundResId);

        setupRightOption();

        updateBackground();

        setupDrawer();

        setupOverflowMenu();

        setupBackButton();

        setupCloseButton();
    }

    private void setupBackButton() {
        ImageView backButton = findViewById(DefaultAnimIds.backButton);
        // Visible only when hasBackButton is true and hasCloseButton is false; for example, both
        // true shows only the close button.
        backButton.setVisibility((hasBackButton && !hasCloseButton)? VISIBLE : GONE);

        backButton.setColorFilter(iconColor);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getToolbarListener().onBackPressed();
            }
        });
    }

    private void updateBackground() {
        RelativeLayout backgroundLayout = (RelativeLayout) findViewById(DefaultAnimIds.backgroundLayout);
        backgroundLayout.setBackgroundColor(backgroundColor);
    }

    private void setupCloseButton() {
        ImageView closeButton = findViewById(DefaultAnimIds.closeButton);
        closeButton.setVisibility(hasCloseButton ? VISIBLE : GONE);

        closeButton.setColorFilter(iconColor);

        // Both the close and the back button report a back press to the listener, and only one of
        // them is visible at a time.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getToolbarListener().onBackPressed();
            }
        });
    }

    private void setupLeftLayout() {
        RelativeLayout leftLayout = (RelativeLayout) findViewById(DefaultAnimIds.leftLayout);
        TextView title = (TextView) findViewById(DefaultAnimIds.titleText);
        // The left container is hidden only when back, close and drawer are all off and there is
        // no left text; the title then gets a 20dp left margin instead of 5dp to make up for the
        // missing space.
        if ((!hasBackButton && !hasCloseButton && !hasDrawerMenu) && leftOptionText == null) {
            leftLayout.setVisibility(GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
            params.leftMargin = ViewUtils.dpToPixelsInt(getContext(), 20);
        } else {
            leftLayout.setVisibility(VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
            params.leftMargin = ViewUtils.dpToPixelsInt(getContext(), 5);
        }
    }

    private void setupLeftOption() {
        TextView leftOption = findViewById(DefaultAnimIds.leftOptionText);
        leftOption.setText(leftOptionText);
        int disabledColor =  ViewUtils.getColorCompat(getContext(), ColorIds.disabledText);
        leftOption.setTextColor(leftOptionEnabled ? leftOptionColor : disabledColor);
        // A null text hides the option; an empty string still shows it.
        leftOption.setVisibility(leftOptionText != null ? VISIBLE : GONE);

        leftOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getToolbarListener().onLeftOptionClicked();
            }
        });

        // A disabled option gets the disabled text color above and setEnabled(false), so it
        // ignores clicks.
        leftOption.setEnabled(leftOptionEnabled);
    }

    private void setupDrawer() {
        IDevToolbar drawerToolbar = (IDevToolbar) findViewById(DefaultAnimIds.drawerToolbar);
        // Drawer wiring runs only at runtime with an Activity context; in the layout editor or
        // with another context, only the visibility below is applied.
        if (!isInEditMode() && getContext() != null && getContext() instanceof Activity) {
            // The DrawerLayout is looked up in the activity by the resource name drawerLayout;
            // getIdentifier returns 0 when no such id exists in the app package.
            int drawerId = getContext().getResources().getIdentifier("drawerLayout", "id", getContext().getPackageName());
            if (drawerId != 0) {
                DrawerLayout drawerLayout = ((Activity) getContext()).findViewById(drawerId);
                if (drawerLayout == null) {
                    Log.e("Toolbar", "No DrawerLayout was found with the id of " + "drawerLayout" + "!");
                    return;
                }
                drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

                final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle((Activity) getContext(), drawerLayout, drawerToolbar, StringIdRes.drawerToggleDescription, StringIdRes.drawerToggleDescription);
                // Removing the earlier toggle keeps repeated calls, such as the one from
                // setToolbarListener, from leaving several toggles attached to the drawer.
                if (drawerToggle != null) {
                    drawerLayout.removeDrawerListener(drawerToggle);
                }
                drawerToggle = toggle;
                drawerLayout.addDrawerListener(toggle);
                // syncState is posted, so it runs after the current setup has finished instead of
                // during construction.
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        toggle.syncState();
                    }
                });
                // Without a drawer menu, the navigation drawer is disabled; with one, the
                // listener's drawer screen, if it returns one, is installed before the drawer is
                // enabled.
                if (!hasDrawerMenu) {
                    getFragmentActivity().getNavigation().disableDrawer();
                } else {
                    if (getToolbarListener() != null) {
                        BaseScreen drawerScreen = getToolbarListener().getDrawerFragment();
                        if (drawerScreen != null) {
                            getFragmentActivity().getNavigation().setDrawerScreen(drawerScreen);
                        }
                    }
                    getFragmentActivity().getNavigation().enableDrawer();
                }
            } else {
                Log.e("Toolbar", "No DrawerLayout was found with the id of " + "drawerLayout" + "!");
                return;
            }
        }

        // The toolbar and hamburger button are shown only when a drawer menu is configured.
        drawerToolbar.setVisibility(hasDrawerMenu ? VISIBLE : GONE);


        ImageView menuButton = (ImageView) findViewById(DefaultAnimIds.hamburgerButton);
        menuButton.setVisibility(hasDrawerMenu ? VISIBLE : GONE);

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentActivity().getNavigation().openDrawer();
            }
        });
    }

    private void setupOverflowMenu() {
        ImageView overflowMenu = (ImageView) findViewById(DefaultAnimIds.overflowButton);
        overflowMenu.setVisibility(hasOverflowMenu ? VISIBLE : GONE);
        overflowMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentActivity().getNavigation().openOverflowMenu();
            }
        });
        // A null screen from the listener leaves the navigation's overflow screen as it was.
        if (getToolbarListener() != null) {
            BaseScreen frag = getToolbarListener().getOverflowMenuFragment();
            if (frag != null) {
                getFragmentActivity().getNavigation().setOverflowMenuScreen(frag);
            }
        }
    }

    private void setupRightOption() {
        TextView rightOption = findViewById(DefaultAnimIds.rightOptionText);
        rightOption.setText(rightOptionText);
        int disabledColor =  ViewUtils.getColorCompat(getContext(), ColorIds.disabledText);
        rightOption.setTextColor(rightOptionEnabled ? rightOptionColor : disabledColor);
        rightOption.setVisibility(rightOptionText != null ? VISIBLE : GONE);

        rightOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getToolbarListener().onRightOptionClicked();
            }
        });

        rightOption.setEnabled(rightOptionEnabled);

        if (rightOptionBackgroundResId != 0) {
            rightOption.setBackgroundResource(rightOptionBackgroundResId);
        }
    }

    private void setupTitle() {
        TextView titleText = findViewById(DefaultAnimIds.titleText);
        titleText.setText(title);
        titleText.setTextColor(titleColor);
    }

    //<editor-fold desc="Public Accessors" >
    public boolean isRightOptionEnabled() {
        return rightOptionEnabled;
    }

    public String getLeftToolbarOptionText() {
        return leftOptionText;
    }

    public String getRightToolbarOptionText() {
        return rightOptionText;
    }

    /**
     * Returns null once the weakly held listener has been collected.
     */
    public ToolbarListener getToolbarListener() {
        return toolbarListener.get();
    }
    //</editor-fold>

    //<editor-fold desc="Public Setters" >
    public void setBackButtonBackgroundResource(int resId) {
        ImageView backButton = (ImageView) findViewById(DefaultAnimIds.backButton);
        backButton.setBackgroundResource(resId);
    }

    public void setBackImageViewBackground(Drawable background) {
        ImageView backButton = (ImageView) findViewById(DefaultAnimIds.backButton);
        backButton.setBackground(background);
    }

    /**
     * Overridden so that the color goes to the inner background layout instead of this view's own
     * background, and is kept in backgroundColor.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        updateBackground();
    }

    public void setHamburgerStackBackground(Drawable background) {
        ImageView menuButton = (ImageView) findViewById(DefaultAnimIds.hamburgerButton);
        menuButton.setBackground(background);
    }

    /**
     * Both buttons are set up again because each one's visibility depends on both flags.
     */
    public void setHasBackButton(boolean hasBackButton) {
        this.hasBackButton = hasBackButton;
        setupBackButton();
        setupCloseButton();
    }

    public void setHasCloseButton(boolean hasCloseButton) {
        this.hasCloseButton = hasCloseButton;
        setupBackButton();
        setupCloseButton();
    }

    public void setHasOverflowMenu(boolean hasOverflowMenu) {
        this.hasOverflowMenu = hasOverflowMenu;
        setupOverflowMenu();
    }

    public void setLeftToolbarOptionBackground(Drawable background) {
        TextView leftOption = (TextView) findViewById(DefaultAnimIds.leftOptionText);
        leftOption.setBackground(background);
    }

    /**
     * The left container is set up again because whether it shows depends on whether there is left
     * text.
     */
    public void setLeftToolbarOptionText(String leftOptionText) {
        this.leftOptionText = leftOptionText;
        setupLeftLayout();
        setupLeftOption();
    }

    public void setLeftToolbarOptionTextEnabled(boolean leftOptionEnabled) {
        this.leftOptionEnabled = leftOptionEnabled;
        setupLeftOption();
    }

    public void setLeftToolbarOptionText(int resId) {
        this.leftOptionText = getContext().getString(resId);
        setupLeftLayout();
        setupLeftOption();
    }

    public void setRightToolbarOptionText(String rightOptionText) {
        this.rightOptionText = rightOptionText;
        setupRightOption();
    }

    public void setRightToolbarOptionTextEnabled(boolean rightOptionEnabled) {
        this.rightOptionEnabled = rightOptionEnabled;
        setupRightOption();
    }

    public void setRightToolbarOptionText(int resId) {
        this.rightOptionText = getContext().getString(resId);
        setupRightOption();
    }

    /**
     * Changes only the text view; the title field read from XML stays as it was.
     */
    public void setTitleTextView(String title) {
        TextView titleText = (TextView) findViewById(DefaultAnimIds.titleText);
        titleText.setText(title);
    }

    public void setTitleTextView(int resId) {
        TextView titleText = (TextView) findViewById(DefaultAnimIds.titleText);
        titleText.setText(resId);
    }

    /**
     * The listener is held only weakly, so the caller must keep its own reference. Overflow and
     * drawer setup run again so that the screens this listener supplies are installed; the
     * constructor ran them with the no-op listener.
     */
    public void setToolbarListener(ToolbarListener toolbarListener) {
        this.toolbarListener = new WeakReference<>(toolbarListener);
        setupOverflowMenu();
        setupDrawer();
    }
    //</editor-fold>

    //<editor-fold desc="Helper Methods" >
    private NavHost getFragmentActivity() {
        // The context must implement NavHost; any other context makes this cast throw
        // ClassCastException.
        return (NavHost) getContext();
    }
    //</editor-fold>

    //<editor-fold desc="Listener stuff" >

    /**
     * The Listener interface for callbacks on button clicks in this Toolbar
     */
    public static interface ToolbarListener {
        BaseScreen getOverflowMenuFragment();

        BaseScreen getDrawerFragment();

        void onLeftOptionClicked();

        void onRightOptionClicked();

        /**
         * The click handlers in this toolbar ignore the returned value.
         */
        boolean onBackPressed();
    }

    /**
     * An empty implementation of {@link ToolbarListener}
     */
    public static class NoOpToolbarListener implements ToolbarListener {

        @Override
        public BaseScreen getOverflowMenuFragment() {
            return null;
        }

        @Override
        public BaseScreen getDrawerFragment() {
            return null;
        }

        @Override
        public void onLeftOptionClicked() {

        }

        @Override
        public void onRightOptionClicked() {

        }

        @Override
        public boolean onBackPressed() {
            return false;
        }
    }
    //</editor-fold>
}
