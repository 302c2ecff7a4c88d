package com.miraro.connected.main;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fades added items in one after another: each add starts after the delay from getAddDelay.
 */
public class StaggeredAddAnimator extends DefaultItemAnimator {

    private final LinearLayoutManager layoutManager;

    public StaggeredAddAnimator(LinearLayoutManager manager) {
        this.layoutManager = manager;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // The fade starts when the pending adds run, so the view's animator keeps this delay until
        // then; it is cleared once the add is finished so other animations start at once.
        boolean result = super.animateAdd(holder);
        holder.itemView.animate().setStartDelay(getAddDelay(holder));
        return result;
    }

    @Override
    public void onAddFinished(RecyclerView.ViewHolder item) {
        item.itemView.animate().setStartDelay(0);
    }

    protected long getAddDelay(RecyclerView.ViewHolder holder) {
        // Stagger the delay by the item's distance from the first visible item
        int startingIndex = layoutManager != null ? layoutManager.findFirstVisibleItemPosition() : 0;
        // Each position past the first visible item adds a quarter of the add duration. With 400
        // ms, the third item after it waits 300 ms; items above wait 0.
        return Math.abs(Math.max(holder.getAdapterPosition() - startingIndex, 0) * getAddDuration() / 4);
    }

}
