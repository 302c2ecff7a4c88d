/*
 * A setup screen configured only by data: a layout id, optional Forward and Back states, and pairs
 * of view id and state to enter when that view is tapped, all applied to the step given at
 * construction. When format arguments are set before the view is built, every TextView in the
 * layout has its text used as a format string with those arguments.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FragmentSetupGeneric<T extends SetupFlow.SetupState> extends FragmentSetup {

    /**
     * Overwritten by every constructor; -1 is never inflated.
     */
    private int layoutId = -1;
    private Enum nextState = null;
    private Enum backState = null;
    private List<Object> formatArgs;
    /**
     * Maps each view id to the state entered when that view is clicked; filled once by the
     * constructor and read by createView.
     */
    private final Map<Integer, Enum> clickStates = new HashMap<>();

    private FragmentSetupGeneric(SetupFlow.SetupState viewModel, int layoutId) {
        this.viewModel = viewModel;
        this.layoutId = layoutId;
    }

    private void putClickState(int viewId, Enum state) {
        clickStates.put(viewId, state);
    }

    /**
     * Walks the view tree depth-first and formats each TextView's text as it stands; a text whose
     * formatting throws keeps its original text.
     */
    private void formatTextViews(View view, Object[] formatArgs) {
        if (view instanceof  TextView) {
            try {
                TextView textView = (TextView) view;
                String text = textView.getText().toString();
                // For example, a text of "Hello %s" with the argument "Kitchen" becomes "Hello
                // Kitchen"; a text with no specifiers comes back unchanged.
                text = String.format(text, formatArgs);
                textView.setText(text);
            } catch (Exception e) { }
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                try {
                    formatTextViews(viewGroup.getChildAt(i), formatArgs);
                } catch (Exception e) { }
            }
        }
    }

    private void onClickState(Enum state, View target) {
        viewModel.enter(state);
    }

    /**
     * Must be called before createView, since formatting happens only while the view is built.
     */
    void setFormatArgs(List<Object> args) {
        this.formatArgs = args;
    }

    /**
     * Each state is entered on the same step that the screen was built with.
     */
    FragmentSetupGeneric(SetupFlow.SetupState viewModel, int layoutId, Enum nextState, Enum backState, Object ... states) {
        this(viewModel, layoutId);
        this.nextState = nextState;
        this.backState = backState;

        // states holds pairs of (view id, state to enter on click)
        try {
            // Reading stops at the first malformed pair but keeps the pairs before it; for
            // example, (idA, X, idB) maps idA to X and then stops when states[3] is out of range.
            for (int i = 0; i < states.length; i = i + 2) {
                putClickState((Integer) states[i], (Enum) states[i + 1]);
            }
        } catch (Exception e) { }
    }

    /**
     * Without a next state, the base class's handling is used.
     */
    @Override
    public void onRightOptionClicked() {
        if (nextState != null) {
            viewModel.enter(nextState);
        } else {
            super.onRightOptionClicked();
        }
    }

    /**
     * The back press is reported as handled even when no back state is set, so back then does
     * nothing on this screen.
     */
    @Override
    public boolean onBackPressed() {
        if (backState != null) {
            viewModel.enter(backState);
        }
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId, null);
        // The navigation is refreshed before the click handlers are wired.
        ActivityMain.getCurrentActivity().getNavigation().refresh();
        for (Integer viewId : clickStates.keySet()) {
            Enum state = clickStates.get(viewId);
            View view = rootView.findViewById(viewId);
            if (view != null) {
                view.setOnClickListener((View target) -> onClickState(state, target));
            } else {
                // An id absent from this layout is only logged, so the other mappings still work.
                Logger.logWarning("Couldn't find a view matching " + viewId);
            }
        }
        // Formatting runs only for a non-empty argument list.
        if (formatArgs != null && formatArgs.size() > 0) {
            formatTextViews(rootView, formatArgs.toArray());
        }
        return rootView;
    }
}
