/*
 * Asks for confirmation before resetting the home. The reset button opens a TwoButtonDialog whose
 * action shows FragmentResettingData as an overlap, and back pops the current overlap.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;

class FragmentResetHome extends BaseLifecycleFragment
{

    private void onResetClicked(View button)
    {
        // The dialog action only opens FragmentResettingData; nothing is reset in this class.
        new TwoButtonDialog(getContext(), R.string.reset_dialog_title, R.string.reset_dialog_message, (view) -> {
            NavigationController.getInstance().showFragmentOverlap(FragmentResettingData.newInstance());
        }, null);
    }

    private void bindResetButton()
    {
        // Runs from onCreateView after inflation, since rootView must already exist.
        TextView resetHomeButton = rootView.findViewById(R.id.resetHomeTextView);
        resetHomeButton.setOnClickListener(this::onResetClicked);
    }

    public static BaseScreen newInstance()
    {
        return new FragmentResetHome();
    }

    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_reset_home, null);

        bindResetButton();
        return rootView;
    }

}
