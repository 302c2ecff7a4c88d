/*
 * Wraps RecyclerView scrolling so callers register a single ScrollListener and learn whether each
 * scroll came from the user. One internal listener caches the scroll state and forwards each
 * event. It reports a scroll as user-driven while the list is being dragged, after fling is
 * called, or after an arrow key is pressed. Both flags are cleared when the state returns to idle.
 * The standard listener registration methods throw, so setOnScrollListener(ScrollListener) is the
 * only way in.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class IDevRecyclerView extends RecyclerView
{

    /**
     * Subclasses must override onScrollEnded and onScrolled2; the base versions throw a
     * NullPointerException when called.
     */
    public static class ScrollListener
    {

        public void onScrollStateChanged2(int newState)
        {

        }

        // must be overridden by subclasses
        public void onScrollEnded()
        {
            throw null;
        }

        // must be overridden by subclasses
        public void onScrolled2(int dx, int dy, boolean userScrolling)
        {
            throw null;
        }

    }


    private ScrollListener scrollListener;
    /**
     * Cached from the internal listener and returned by getScrollState.
     */
    private int scrollState;

    private boolean flinging = false;
    private boolean keyScrolling = false;


    public IDevRecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public IDevRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initScrollListener();
    }


    private void initScrollListener()
    {
        // Goes through super because this class's own addOnScrollListener throws.
        super.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                scrollState = newState;

                if (scrollListener != null)
                {
                    scrollListener.onScrollStateChanged2(newState);
                }

                // if the recyclerview is done scrolling, then set the flinging flag to false
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    flinging = false;
                    keyScrolling = false;

                    if (scrollListener != null) scrollListener.onScrollEnded();
                }

            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                if (scrollListener != null)
                {
                    // Example: a scroll in the SETTLING state with neither flag set is reported
                    // with userScrolling false.
                    scrollListener.onScrolled2(dx, dy, scrollState == SCROLL_STATE_DRAGGING || flinging || keyScrolling);
                }
            }
        });


        // ADA SUPPORT
        // remove keyboard focus
        setFocusable(false);
        setFocusableInTouchMode(false);

        // Excludes the list view itself from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }


    @Override
    public void addOnScrollListener(OnScrollListener listener)
    {
        // Blocks outside listeners, so every scroll callback passes through the single
        // ScrollListener.
        throw new RuntimeException("This method has been disabled. Use custom version of setOnScrollListener() instead.");
    }


    @Override
    public void setOnScrollListener(OnScrollListener listener)
    {
        throw new RuntimeException("This method has been disabled. Use custom version of setOnScrollListener() instead.");
    }


    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {

        int key = event.getKeyCode();

        switch (key)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:

                // if an arrow key invoked a scroll, then set the scrolling flag to true
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // Set on any arrow key press, even one that scrolls nothing; it stays set
                    // until the next idle state.
                    keyScrolling = true;
                }
        }

        return super.dispatchKeyEventPreIme(event);
    }


    @Override
    public boolean fling(int velocityX, int velocityY)
    {
        // set the flinging flag to true
        flinging = true;

        // Flings are slowed to 40 percent of their speed: 1000 px/s becomes 400.
        return super.fling((int) (velocityX * 0.4), (int) (velocityY * 0.4));
    }


    @Override
    public int getScrollState()
    {
        return scrollState;
    }


    /**
     * Chosen over the disabled override when the argument's type is ScrollListener. Passing null
     * stops all forwarding.
     */
    public void setOnScrollListener(ScrollListener listener)
    {
        scrollListener = listener;
    }
}
