/*
 * A horizontally scrolling hue picker, built on a RecyclerView with an effectively endless list of
 * identical HueGradientView items, each as wide as the screen. The hue comes from the scroll
 * position: the first visible item's left edge is converted to degrees at 360 per screen width,
 * then shifted by 180. setHue reverses this by scrolling to the middle item with a pixel offset.
 * Scroll callbacks report the hue to the listener while moving and when settled, and D-pad left
 * and right keys scroll by fixed dp steps.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.attrs.StyleableIds;
import app.colors.NamedColor;

import com.cyritro.ui.focusable.FocusableLinearLayout;
import com.cyritro.ui.view.IDevRecyclerView;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;

public class ViewColorSlider extends FocusableLinearLayout {
    
    public interface HueScrollListener {
        void onHueSettled(float hue);
        
        void onHueScrolling(float hue);
    }
    
    @Nullable
    private HueScrollListener hueListener;
    
    public ViewColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(attrs);
    }
    
    /**
     * Linear map from 0..screen width in pixels to 0..360 degrees, rounded. On a 1080 px screen,
     * 810 px gives 270. The sign is dropped because item left edges are zero or negative.
     */
    private int pixelsToHue(double pixels) {
        pixels = Math.abs(pixels);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        
        return (int) (Math.round((pixels - 0) * (360 - 0) / (metrics.widthPixels - 0) + 0));
    }
    
    /**
     * Inverse map: on a 1080 px screen, hue 270 gives 810 px.
     */
    private int hueToPixels(double hue) {
        hue = Math.abs(hue);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        
        return (int) (Math.round((hue - 0) * (metrics.widthPixels - 0) / (360 - 0) + 0));
    }
    
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_color_slider, this);
        setupRecyclerView();
        
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.ViewColorSlider);
            // Attribute index 0 gives the starting hue, default 90.
            float hue = a.getFloat(0, 90);
            setHue(hue);
            a.recycle();
        }
        // Setting any click listener, even an empty one, makes the view clickable.
        setOnClickListener(view -> {
        });
    }
    
    private float getHue() {
        HueViewHolder holder;
        IDevRecyclerView recyclerView = findViewById(R.id.colorSliderRecyclerView);
        holder = (HueViewHolder) recyclerView.findViewHolderForAdapterPosition(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
        
        // Adding 180 undoes the offset from setHue, wrapping at 360. Example on 1080 px:
        // setHue(90) scrolls to −810 px, which reads back as 270, and (270 + 180) % 360 = 90.
        // Returns 0 when no holder is found.
        return holder != null ? (pixelsToHue(Math.abs(holder.view.getLeft())) + 180) % 360 : 0;
    }
    
    private void setupRecyclerView() {
        IDevRecyclerView recyclerView = findViewById(R.id.colorSliderRecyclerView);
        recyclerView.setLayoutManager(new HueLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        RecyclerView.Adapter<HueViewHolder> adapter = new RecyclerView.Adapter<HueViewHolder>() {
            @NonNull
            @Override
            public HueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each item measures itself to the screen width, which is why both conversions
                // divide by the screen width.
                HueGradientView hueView = new HueGradientView(getContext());
                
                return new HueViewHolder(hueView);
            }
            
            @Override
            public void onBindViewHolder(@NonNull HueViewHolder holder, int position) {
            }
            
            @Override
            public int getItemCount() {
                // The huge count makes the strip seem endless in both directions from the middle
                // position that setHue uses.
                return Integer.MAX_VALUE;
            }
        };
        
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new IDevRecyclerView.ScrollListener() {
            @Override
            public void onScrolled2(int dx, int dy, boolean calledByUser) {
                if (hueListener != null) {
                    // The hue is recomputed from the current layout on every scroll step.
                    hueListener.onHueScrolling(getHue());
                }
            }
            
            @Override
            public void onScrollEnded() {
                if (hueListener != null) {
                    hueListener.onHueSettled(getHue());
                }
            }
        });
    }
    
    public boolean isScrolling() {
        IDevRecyclerView recyclerView = findViewById(R.id.colorSliderRecyclerView);
        return recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE;
    }
    
    //Color Format: 0xffARGB
    public int getColor() {
        float[] color = new float[]{getHue(), 1, 1};
        return Color.HSVToColor(color);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        IDevRecyclerView recyclerView = findViewById(R.id.colorSliderRecyclerView);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                recyclerView.smoothScrollBy(-AppUtils.dpToPixels(getContext(), 15), 0);
                // Returning true marks the key as handled, so focus stays on the slider.
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                recyclerView.smoothScrollBy(AppUtils.dpToPixels(getContext(), 20), 0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Converts an HSV triple to a colour and uses its nearest colour name as the description; the
     * same text is logged.
     */
    public void setContentDescription(float[] hsv) {
        int color = Color.HSVToColor(hsv);
        setContentDescription(AppUtils.getAppString(R.string.selected_color) + ": " + NamedColor.nearestName(color));
        Logger.log(AppUtils.getAppString(R.string.selected_color) + ": " + NamedColor.nearestName(color));
    }
    
    //Hue [0, 360)
    public void setHue(float hue) {
        IDevRecyclerView recyclerView = findViewById(R.id.colorSliderRecyclerView);
        // Adds the 180 offset that getHue removes; for example 90 becomes 270.
        hue = (hue + 180) % 360;  //offset
        
        HueLayoutManager layoutManager = (HueLayoutManager) recyclerView.getLayoutManager();
        // The middle of the list, leaving room to scroll far either way.
        int index = Integer.MAX_VALUE / 2;
        int offset = -hueToPixels(hue);
        layoutManager.scrollToPositionWithOffset(index, offset);
    }
    
    public void setOnScrollListener(HueScrollListener listener) {
        hueListener = listener;
    }
    
    private class HueViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        
        HueViewHolder(View v) {
            super(v);
            view = v;
        }
        
    }
    
    class HueLayoutManager extends LinearLayoutManager {
        private HueLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
        
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // A SnapScroller brings the target item's start to the list's start instead of just
            // bringing it into view.
            RecyclerView.SmoothScroller smoothScroller = new SnapScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
        
        private class SnapScroller extends LinearSmoothScroller {
            private SnapScroller(Context context) {
                super(context);
            }
            
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
            
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Takes the scroll direction from the layout manager so the scroller knows which
                // way to move.
                return HueLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        }
        
    }
    
}
