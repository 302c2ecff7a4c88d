/*
 * Shows a help web page for restricted scheduling, titled with its own string. The back key first
 * steps back through the page history and only then leaves.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.screen.BaseScreen;

import com.miraro.connected.R;

public class FragmentScheduleLockoutGetMoreInfo extends FragmentWebsite
{
    public static BaseScreen newInstance()
    {
        return new FragmentScheduleLockoutGetMoreInfo();
    }


    @Override
    public boolean onBackPressed()
    {
        if(webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            // Pending handler work is cleared before leaving; two overlap screens are popped, this
            // one and the one beneath it.
            handler.removeCallbacksAndMessages(null);
            NavigationController.getInstance().popOverlapCount(2);
        }

        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_website, null);
        showWebsite("http://company.example/support", true);
        setToolbarTitleRes(R.string.scheduling_restricted);
        return rootView;
    }
}
