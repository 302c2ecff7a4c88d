/*
 * Shows a fixed web page under the About toolbar title, reusing the shared website layout and the
 * base class's showWebsite loader; onCreateView inflates the layout, loads the page and sets the
 * title.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;

public class FragmentAbout extends FragmentWebsite
{
    public static FragmentAbout newInstance()
        {
        return new FragmentAbout();
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_website, null);
        showWebsite("http://vendor.example/inside/", true);
        setToolbarTitleRes(R.string.about);
        return rootView;
    }
}
