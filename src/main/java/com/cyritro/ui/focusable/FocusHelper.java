/*
 * Gives the custom widgets in this package one shared focus policy. Each init method reads two
 * boolean flags from XML into this instance. The matching update method then sets focusable and
 * focusable-in-touch-mode from those flags plus the accessibility-touch setting, clickability or,
 * for scroll views, content size. Widgets call drawFocusBorder from their draw pass, so a view
 * that itself holds focus, outside touch mode, gets a green rounded outline. Touch-down and
 * hover-enter request focus, and the installed accessibility delegate pulls input focus to
 * wherever accessibility focus lands.
 */
package com.cyritro.ui.focusable;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import app.ui.StyleableRes;
import app.screen.ScreenPagerAdapter;
import app.ui.util.ViewUtils;
import com.cyritro.ui.view.ViewTracker;

public class FocusHelper
{

    /**
     * True unless the XML attributes say otherwise; it gates setFocusable in every update method.
     */
    private boolean focusableAllowed = true;

    /**
     * Same as focusableAllowed, but it gates setFocusableInTouchMode.
     */
    private boolean touchFocusAllowed = true;


    /**
     * Outline only, no fill; the stroke width is in raw pixels, while callers inset the rectangle
     * by a separate 1dp amount.
     */
    private Paint createFocusPaint(int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(color);

        return paint;
    }


    /**
     * The view can scroll when the first child plus vertical padding is taller than the view
     * itself. For example, a view height of 800 with a child of 760 and padding 20 + 20 gives 800
     * < 800, which is false. Only child 0 is measured, and with no child the result is false.
     */
    public boolean canScroll(NestedScrollView scrollView)
    {

        View child = scrollView.getChildAt(0);
        if (child != null)
        {
            int childHeight = child.getHeight();

            return scrollView.getHeight() < childHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
        }

        return false;
    }


    /**
     * Picks one of three outcomes. It draws green when the view itself is focused, accessibility
     * touch is off and the view is not in touch mode. Otherwise it draws the red or yellow outline
     * when the tracker is enabled, and otherwise nothing. Scroll offsets are added so the outline
     * follows the visible area.
     */
    public void drawFocusBorder(View view, Canvas canvas)
    {
        // Negative margins let the view draw outside its bounds; the border is inset by that amount
        int leftMargin;

        int topMargin;

        int rightMargin;

        int bottomMargin;

        try
        {

            // Layout params of any other type fail this cast, and the catch below then zeroes
            // every inset.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            leftMargin = marginLayoutParams.leftMargin;

            // Only negative margins produce an inset: a margin of -6 becomes 6, and a margin of 10
            // becomes 0.
            if (leftMargin < 0)
            {

                leftMargin = -leftMargin;
            }
            else
            {

                leftMargin = 0;
            }
            topMargin = marginLayoutParams.topMargin;

            if (topMargin < 0)
            {

                topMargin = -topMargin;
            }
            else
            {

                topMargin = 0;
            }
            rightMargin = marginLayoutParams.rightMargin;

            if (rightMargin < 0)
            {

                rightMargin = -rightMargin;
            }
            else
            {

                rightMargin = 0;
            }
            bottomMargin = marginLayoutParams.bottomMargin;

            if (bottomMargin < 0)
            {

                bottomMargin = -bottomMargin;
            }
            else
            {

                bottomMargin = 0;
            }
        }
        catch (ClassCastException e)
        {
            leftMargin = 0;
            topMargin = 0;
            rightMargin = 0;
            bottomMargin = 0;
        }

        // hasFocus is also true when a descendant holds focus, so hasOtherFocus rules that case
        // out.
        if ((view.hasFocus() && !hasOtherFocus(view)) && !ViewUtils.isAccessibilityTouchEnabled(view.getContext()) && !view.isInTouchMode())
        {

            Paint paint = createFocusPaint(Color.GREEN);

            float strokeWidth = ViewUtils.dpToPixels(view.getContext(), 1);

            // Example: a 100x40 view where 1dp = 2px, left margin -6, other margins not negative
            // and no scroll gives the rectangle (8, 2, 98, 38).
            RectF rect = new RectF(strokeWidth + leftMargin + view.getScrollX(), strokeWidth + topMargin + view.getScrollY(), view.getWidth() - strokeWidth - rightMargin + view.getScrollX(),
                    view.getHeight() - strokeWidth - bottomMargin + view.getScrollY());

            // The corner radius is 3dp, rounded to whole pixels.
            float radius = ViewUtils.dpToPixelsInt(view.getContext(), 3);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        else if (ViewTracker.getInstance().isEnabled())
        {

            // Debug outline: red for clickable views, yellow for the rest
            Paint paint = createFocusPaint(view.hasOnClickListeners() || view.isClickable() ? Color.RED : Color.YELLOW);

            float strokeWidth = ViewUtils.dpToPixels(view.getContext(), 1);

            RectF rect = new RectF(strokeWidth + leftMargin + view.getScrollX(), strokeWidth + topMargin + view.getScrollY(), view.getWidth() - strokeWidth - rightMargin + view.getScrollX(),
                    view.getHeight() - strokeWidth - bottomMargin + view.getScrollY());

            float radius = ViewUtils.dpToPixelsInt(view.getContext(), 3);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }


    /**
     * Checks only direct children, but hasFocusable looks through each child's subtree; a scroll
     * view with no children yields false.
     */
    public boolean hasFocusableChild(NestedScrollView scrollView)
    {
        for (int i = 0; i < scrollView.getChildCount(); i++)
        {

            View childView = scrollView.getChildAt(i);

            if (childView.hasFocusable())
            {

                return true;
            }
        }
        return false;
    }


    /**
     * Meant for the view's constructor: the attributes overwrite the flags before updateFocusable
     * applies them. setWillNotDraw(false) makes the view's own draw pass run, so the border can be
     * drawn even on views that draw nothing else.
     */
    public void initView(@NonNull View view, @Nullable AttributeSet attrs)
    {
        if (attrs != null)
        {

            TypedArray a = view.getContext().obtainStyledAttributes(attrs, StyleableRes.focusableAttrs);

            focusableAllowed = a.getBoolean(StyleableRes.focusableAttrsFocusable, true);

            touchFocusAllowed = a.getBoolean(StyleableRes.focusableAttrsTouchFocusable, true);

            a.recycle();
        }

        updateFocusable(view);

        view.setWillNotDraw(false);
    }


    /**
     * Same attribute reading as initView, but the EditText rule uses the two flags directly and
     * ignores clickability and accessibility touch.
     */
    public void initEditText(EditText editText, @Nullable AttributeSet attrs)
    {
        if (attrs != null)
        {

            TypedArray a = editText.getContext().obtainStyledAttributes(attrs, StyleableRes.focusableAttrs);

            focusableAllowed = a.getBoolean(StyleableRes.focusableAttrsFocusable, true);

            touchFocusAllowed = a.getBoolean(StyleableRes.focusableAttrsTouchFocusable, true);

            a.recycle();
        }

        updateEditTextFocusable(editText);

        editText.setWillNotDraw(false);
    }


    /**
     * Same attribute reading as initView; focusable follows only its flag, while touch focus also
     * needs accessibility touch.
     */
    public void initSeekBar(SeekBar seekBar, @Nullable AttributeSet attrs)
    {
        if (attrs != null)
        {

            TypedArray a = seekBar.getContext().obtainStyledAttributes(attrs, StyleableRes.focusableAttrs);

            focusableAllowed = a.getBoolean(StyleableRes.focusableAttrsFocusable, true);

            touchFocusAllowed = a.getBoolean(StyleableRes.focusableAttrsTouchFocusable, true);

            a.recycle();
        }

        updateSeekBarFocusable(seekBar);

        seekBar.setWillNotDraw(false);
    }


    /**
     * Same attribute reading as initView, followed by a first focusability pass before layout and
     * a second one after layout.
     */
    public void initScrollView(final NestedScrollView scrollView, @Nullable AttributeSet attrs)
    {
        if (attrs != null)
        {

            TypedArray a = scrollView.getContext().obtainStyledAttributes(attrs, StyleableRes.focusableAttrs);

            focusableAllowed = a.getBoolean(StyleableRes.focusableAttrsFocusable, true);

            touchFocusAllowed = a.getBoolean(StyleableRes.focusableAttrsTouchFocusable, true);

            a.recycle();
        }

        updateScrollViewFocusable(scrollView);

        scrollView.setWillNotDraw(false);

        // NO hides only the scroll view itself; its children still reach accessibility services.
        scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Re-evaluate once the content has been laid out and its height is known
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {

                // The listener is removed first, so it runs on the first layout only; later
                // content changes are not re-evaluated.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateScrollViewFocusable(scrollView);
            }

        });
    }


    /**
     * Besides the flags, this installs a page listener that confines focus and accessibility to
     * the selected page.
     */
    public void initViewPager(final ViewPager viewPager, @Nullable AttributeSet attrs)
    {
        if (attrs != null)
        {

            TypedArray a = viewPager.getContext().obtainStyledAttributes(attrs, StyleableRes.focusableAttrs);

            focusableAllowed = a.getBoolean(StyleableRes.focusableAttrsFocusable, true);

            touchFocusAllowed = a.getBoolean(StyleableRes.focusableAttrsTouchFocusable, true);

            a.recycle();
        }

        updateViewPagerFocusable(viewPager);

        viewPager.setWillNotDraw(false);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {

                // Read before the loop, so the check below knows whether focus was inside the
                // pager when the page changed.
                View focusedView = viewPager.findFocus();

                // The pager's adapter must be a ScreenPagerAdapter, or this cast throws
                // ClassCastException.
                ScreenPagerAdapter adapter = (ScreenPagerAdapter) viewPager.getAdapter();

                // Only the selected page may take focus or be seen by accessibility services
                for (int i = 0; i < adapter.getCount(); i++)
                {

                    // Pages whose content view is null are skipped and keep their previous
                    // settings.
                    ViewGroup screenView = (ViewGroup) adapter.getScreen(i).getContentView();

                    if (screenView != null)
                    {

                        if (i == position)
                        {
                            screenView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

                            screenView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                        }
                        else
                        {
                            screenView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                            screenView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        }
                    }
                }

                // Acts only when focus was inside the pager: it tries to move focus onto the new
                // page, and if that page has no content or nothing in it takes focus, the pager
                // itself takes focus.
                if (focusedView != null && (adapter.getScreen(position).getContentView() == null || !adapter.getScreen(position).getContentView().requestFocus()))
                {
                    viewPager.requestFocus();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

        });
    }


    public boolean isFocusableAllowed()
    {
        return focusableAllowed;
    }


    public boolean isTouchFocusAllowed()
    {
        return touchFocusAllowed;
    }


    /**
     * Registers the view with the tracker and installs a delegate so that input focus follows
     * accessibility focus. It is paired with detachAccessibility, which the widgets call when they
     * leave the window.
     */
    public void attachAccessibility(final View view)
    {
        ViewTracker.getInstance().register(view);

        view.setAccessibilityDelegate(new View.AccessibilityDelegate()
        {

            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event)
            {
                // Events from descendants pass through here, so accessibility focus landing on a
                // child also pulls input focus to this view.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                {
                    view.requestFocus();
                }

                return super.onRequestSendAccessibilityEvent(host, child, event);
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType)
            {
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                {
                    view.requestFocus();
                }

                super.sendAccessibilityEvent(host, eventType);
            }

        });
    }


    /**
     * Clears whatever delegate is set, not only the one installed by attachAccessibility.
     */
    public void detachAccessibility(View view)
    {
        ViewTracker.getInstance().unregister(view);

        view.setAccessibilityDelegate(null);
    }


    /**
     * Only the start of a hover moves focus; later moves and exits are ignored. requestFocus has
     * no effect unless the update methods left the view focusable.
     */
    public void handleHoverEvent(View view, MotionEvent event)
    {
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_HOVER_ENTER)
        {
            view.requestFocus();
        }

    }


    /**
     * Only the first finger-down of a gesture moves focus, and in touch mode this needs
     * focusable-in-touch-mode.
     */
    public void handleTouchEvent(View view, MotionEvent event)
    {
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
        {
            view.requestFocus();
        }
    }


    /**
     * findFocus returns the view itself, a focused descendant, or null; the result is true only in
     * the descendant case.
     */
    public boolean hasOtherFocus(View view)
    {
        View viewFocus = view.findFocus();

        return viewFocus != null && viewFocus != view;
    }


    /**
     * Skipped in the layout editor. Example: with both flags at their default of true, a clickable
     * view and accessibility touch off, the view is focusable but not focusable in touch mode.
     */
    public void updateFocusable(View view)
    {
        if (!view.isInEditMode())
        {
            boolean hasListeners = view.hasOnClickListeners() || view.isClickable();

            view.setFocusable(focusableAllowed && (hasListeners || ViewUtils.isAccessibilityTouchEnabled(view.getContext())));

            view.setFocusableInTouchMode(touchFocusAllowed && ViewUtils.isAccessibilityTouchEnabled(view.getContext()));
        }
    }


    public void updateEditTextFocusable(EditText editText)
    {
        if (!editText.isInEditMode())
        {

            editText.setFocusable(focusableAllowed);

            editText.setFocusableInTouchMode(touchFocusAllowed);
        }
    }


    public void updateSeekBarFocusable(SeekBar seekBar)
    {
        if (!seekBar.isInEditMode())
        {

            seekBar.setFocusable(focusableAllowed);

            seekBar.setFocusableInTouchMode(touchFocusAllowed && ViewUtils.isAccessibilityTouchEnabled(seekBar.getContext()));
        }
    }


    /**
     * The view is focusable only when nothing inside it is focusable and its content overflows, so
     * the pane itself becomes the focus target.
     */
    public void updateScrollViewFocusable(NestedScrollView scrollView)
    {
        if (!scrollView.isInEditMode())
        {

            boolean hasFocusableChild = hasFocusableChild(scrollView);

            boolean canScroll = canScroll(scrollView);

            scrollView.setFocusable(focusableAllowed && !hasFocusableChild && canScroll);

            scrollView.setFocusableInTouchMode(touchFocusAllowed && !hasFocusableChild && canScroll && ViewUtils.isAccessibilityTouchEnabled(scrollView.getContext()));
        }
    }


    /**
     * Focusable follows only its flag; touch focus also needs accessibility touch.
     */
    public void updateViewPagerFocusable(ViewPager viewPager)
    {
        if (!viewPager.isInEditMode())
        {

            viewPager.setFocusable(focusableAllowed);

            viewPager.setFocusableInTouchMode(touchFocusAllowed && ViewUtils.isAccessibilityTouchEnabled(viewPager.getContext()));
        }
    }


}
