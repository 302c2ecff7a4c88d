/*
 * Shows a static manage-users layout as an overlap screen with no bound views. Back pops the
 * overlap and reports the press as handled.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.screen.BaseScreen;

import com.miraro.connected.R;

class FragmentManageUsers extends BaseLifecycleFragment
{
    public static BaseScreen newInstance()
    {
        return new FragmentManageUsers();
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
        // Inflated without a parent view and returned as is.
        rootView = inflater.inflate(R.layout.fragment_manage_users, null);

        return rootView;
    }
}
