/*
 * Shows the support web page for one product type in the shared website layout, under the customer
 * support title.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.colors.ProductType;

import com.miraro.connected.R;

public class FragmentCustomerSupport extends FragmentWebsite
{
    private ProductType supportInfo;

    public static FragmentCustomerSupport newInstance(ProductType support)
        {
        FragmentCustomerSupport fragment = new FragmentCustomerSupport();
        fragment.supportInfo = support;
        return fragment;
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
        {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_website, null);
        String supportUrl = supportInfo.getSupportUrl();
        // A product type without a support URL loads no page; only the toolbar title is set.
        if (supportUrl != null)
            {
            showWebsite(supportUrl, true);
            }
        setToolbarTitleRes(R.string.customer_support);
        return rootView;
    }
}
