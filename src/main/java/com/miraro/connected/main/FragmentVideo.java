/*
 * Web page screen for video that keeps the generic website fragment's URL and title but uses the
 * video layout. It requests sensor-driven landscape while resumed and puts the activity back to
 * portrait on pause.
 */
package com.miraro.connected.main;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;

public class FragmentVideo extends FragmentWebsiteGeneric
{
    private String videoUrl;

    public FragmentVideo(String url, String title)
    {
        super(url, title);
        // The URL is kept in a field so onCreateView can load it with the flag set to false.
        this.videoUrl = url;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Portrait is restored on every pause, so screens shown after this one are not left in
        // landscape.
        ActivityMain.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ActivityMain.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_website_video, null);
        showWebsite(videoUrl, false);
        return rootView;
    }


}
