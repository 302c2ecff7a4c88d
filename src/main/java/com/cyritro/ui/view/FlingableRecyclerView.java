package com.cyritro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that damps flings and reports every scroll step a fling produces until scrolling
 * goes idle.
 */
public class FlingableRecyclerView extends RecyclerView
{

    public interface OnFlingListener
    {
        void onFlingRequested();
    }


    private OnFlingListener flingListener;

    private boolean flinging = false;


    public FlingableRecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public FlingableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initScrollListener();
    }


    private void initScrollListener()
    {
        addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // if the recyclerview is done scrolling, then set the flinging flag to false
                if (newState == SCROLL_STATE_IDLE)
                {
                    flinging = false;
                }

            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // if the recyclerview has started to scroll, and it was through a fling action, then fire the fling listener
                if (flinging && flingListener != null)
                {
                    flingListener.onFlingRequested();
                }
            }
        });


        // ADA SUPPORT
        // remove keyboard focus
        setFocusable(false);
        setFocusableInTouchMode(false);

        // This hides the list view itself from accessibility services. The flag does not hide its
        // children.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }


    /**
     * Convenience method to return the current flinging state
     *
     * @return True if the recyclerview has been flung
     */
    public boolean isFlinging()
    {
        return flinging;
    }


    @Override
    public boolean fling(int velocityX, int velocityY)
    {
        // set the flinging flag to true
        flinging = true;

        // Velocities are cut to 40%, so flings travel a shorter distance. For example, 5000 px/s
        // becomes 2000.
        return super.fling((int) (velocityX * 0.4), (int) (velocityY * 0.4));
    }


    /**
     * Method to set the fling listener for this recyclerview
     *
     * @param listener OnFlingListener
     */
    public void setOnFlingListener(OnFlingListener listener)
    {
        flingListener = listener;
    }
}
