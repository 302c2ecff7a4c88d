package com.miraro.connected.overflow_menu;

import android.view.View;

import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

import java.util.ArrayList;

/**
 * This defines the base of the overflow menu views.
 */
abstract class OverflowMenu extends BaseLifecycleFragment
{
    // ______________________________________________________________________________
    //  Other Method
    // ______________________________________________________________________________

    void linkFocus(ArrayList<View> views)
    {
        // A null or empty list leaves focus untouched.
        if (views == null || views.size() == 0)
        {
            return;
        }
        View previousView = views.get(0);
        // Builds a vertical focus chain. Up from the first view and down from the last point to
        // the view itself, and left and right always do, so focus cannot leave the menu. Each view
        // needs a unique id.
        for (int i = 0; i < views.size(); i++)
        {
            View currentView = views.get(i);
            // Link above
            if (i == 0)
            {
                // Reference self
                currentView.setNextFocusUpId(currentView.getId());
            }
            else
            {
                // Reference above
                currentView.setNextFocusUpId(previousView.getId());
            }
            // Link left right
            currentView.setNextFocusLeftId(currentView.getId());
            currentView.setNextFocusRightId(currentView.getId());
            // Link below
            if (i == views.size() - 1)
            {
                // Reference self
                currentView.setNextFocusDownId(currentView.getId());
            }
            else
            {
                // Reference below
                currentView.setNextFocusDownId(views.get(i + 1).getId());
            }
            previousView = currentView;
        }
    }

    // ______________________________________________________________________________
    //  Event Handling
    // ______________________________________________________________________________

    @Override
    public boolean onBackPressed()
    {
        // Back hides the whole overlay, not just this menu, and reports the press as handled.
        NavigationController.getInstance().hideOverlay();
        return true;
    }
}
