/*
 * Details screen for wall switches and dimmers, built on the shared secondary-details base. On top
 * of that base it shows the switch type's product image. It also watches a flag on the owning
 * device and returns to the home screen when the flag turns false.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.SecondaryStatusFeature;

class FragmentSecondaryInWallDetails extends FragmentSecondaryDetails
{
    private void setProductImage()
    {
        ImageView imageView = rootView.findViewById(R.id.productImageView);
        imageView.setImageResource(device.getSwitchType().getOtaImageRes());
    }


    private void observeConnectionState()
    {
        // The owner is used without a null check, so this screen expects the device to have one.
        AbstractDevice owner = device.findOwner();
        LiveData<Boolean> flagLiveData = owner.getFlagLiveData();
        Observer<Boolean> observer = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value)
            {
                // Null values are ignored; only an explicit false navigates away.
                if(value != null)
                {
                    boolean isValid = value;

                    if(!isValid)
                    {
                        NavigationController.getInstance().returnToHome();
                    }
                }
            }
        };
        // Bound to this fragment's lifecycle, so LiveData stops delivering once the fragment is
        // destroyed.
        flagLiveData.observe(this, observer);
    }


    public static BaseScreen newInstance(SecondaryStatusFeature.SecondaryStatus device)
    {
        FragmentSecondaryDetails    screen = new FragmentSecondaryInWallDetails();
        // The device field is set through the base-class reference; refreshDetails reads it.
        screen.device = device;
        return screen;
    }


    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_secondary_in_wall_details, null);
        // The observer is registered before the details are filled in.
        observeConnectionState();
        refreshDetails();
        setProductImage();
        return rootView;
    }
}
