/*
 * Store screen built on the website fragment. It inflates the shared website layout, loads a fixed
 * store address with the flag set to true, and titles the toolbar with the shop string.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;

public class FragmentShop extends FragmentWebsite
{
    public static FragmentShop newInstance()
    {
        return new FragmentShop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_website, null);

        showWebsite("https://store.vendor.example/", true);
        setToolbarTitleRes(R.string.shop);

        return rootView;
    }
}
