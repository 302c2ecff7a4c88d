package com.miraro.connected.main;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class StaggeredAddAnimator extends FadeInAnimator {

    private final LinearLayoutManager layoutManager;

    public StaggeredAddAnimator(LinearLayoutManager manager) {
        this.layoutManager = manager;
    }

    /** The library's fade-in, started after this animator's own add delay (the library's getAddDelay is final). */
    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.animate().alpha(1).setDuration(getAddDuration()).setListener(new DefaultAddAnimatorListener(holder))
                .setStartDelay(getStaggeredAddDelay(holder)).start();
    }

    protected long getStaggeredAddDelay(RecyclerView.ViewHolder holder) {
        // Stagger the delay by the item's distance from the first visible item
        int startingIndex = layoutManager != null ? layoutManager.findFirstVisibleItemPosition() : 0;
        // Each position past the first visible item adds a quarter of the add duration. With 400
        // ms, the third item after it waits 300 ms; items above wait 0.
        return Math.abs(Math.max(holder.getAdapterPosition() - startingIndex, 0) * getAddDuration() / 4);
    }

}
