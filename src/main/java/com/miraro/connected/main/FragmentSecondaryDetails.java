/*
 * Base screen for a secondary device's details. newInstance picks a subclass from the switch type.
 * Subclasses inflate their own layout and then call refreshDetails, which fills in the name,
 * signal icon, label and status, wires the buttons, and shows overlays while the device is
 * inactive. Buttons that a layout may lack are looked up and skipped when absent.
 */
package com.miraro.connected.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.IdentifyProductDialog;
import app.colors.ProductType;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.utilities.AppUtils;

abstract public class FragmentSecondaryDetails extends BaseLifecycleFragment
{
    /**
     * Set by the subclass factories before createView; each setter below reads it.
     */
    SecondaryStatusFeature.SecondaryStatus device;

    private void onDeleteClicked(View view)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentDeleteSecondary.newInstance(device));
    }


    private void onDiagnosticClicked(View view)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentSecondaryDiagnosticInfo.newInstance(device));
    }


    private void onIdentifyClicked(View view)
    {
        new IdentifyProductDialog(device, this, null);
    }


    private void setConnectionStatus()
    {
        TextView textView = rootView.findViewById(R.id.connectionStatusTextView);
        // Shows the status code's toString as is.
        String text = device.getSssCode().toString();
        textView.setText(text);
    }


    private void setupDeleteButton()
    {
        RelativeLayout rlDelete = rootView.findViewById(R.id.deleteRelativeLayout);
        // Some layouts have no delete row, so it is skipped here and in setDeleteVisible.
        if(rlDelete == null)
        {
            return;
        }
        // Hidden on every refresh; setDeleteVisible is what shows it.
        rlDelete.setVisibility(View.GONE);
        rlDelete.setOnClickListener(view -> onDeleteClicked(view));
    }


    private void setupDiagnosticButton()
    {
        RelativeLayout rlDiagnostic = rootView.findViewById(R.id.diagnosticInformationRelativeLayout);
        if(rlDiagnostic == null)
        {
            return;
        }
        rlDiagnostic.setOnClickListener(view -> onDiagnosticClicked(view));
    }


    private void setupConnectionOverlay(boolean obscure)
    {
        ImageView upper = rootView.findViewById(R.id.upperDisabledOverlayImageView);
        upper.setVisibility(obscure ? View.VISIBLE : View.GONE);

        ImageView lower = rootView.findViewById(R.id.lowerDisabledOverlayImageView);
        lower.setVisibility(obscure ? View.VISIBLE : View.GONE);

        RelativeLayout rlNoConnection = rootView.findViewById(R.id.noConnectionRelativeLayout);
        rlNoConnection.setVisibility(obscure ? View.VISIBLE : View.GONE);

        TextView learnMore = rootView.findViewById(R.id.learnMoreTextView);
        learnMore.setOnClickListener(view -> NavigationController.getInstance().addFragmentSlideForward(FragmentWhyNoSecondaryConnection.newInstance()));
    }


    private void setFirmwareText()
    {
        TextView tvFirmware = rootView.findViewById(R.id.firmwareTextView);
        tvFirmware.setText(this.device.getLabel());
    }


    private void setupIdentifyButton()
    {
        TextView tvIdentify = rootView.findViewById(R.id.identifyTextView);
        if(tvIdentify == null)
        {
            return;
        }
        AbstractDevice owner = this.device.findOwner();
        // Shown only when an owner is found and that owner's connection has the identify-secondary
        // feature.
        if(owner != null && owner.getConnection().hasFeature(ProductDevice.FirmwareFeature.IdentifySecondary))
        {
            tvIdentify.setVisibility(View.VISIBLE);
            tvIdentify.setOnClickListener(view -> onIdentifyClicked(view));
        }
        else
        {
            tvIdentify.setVisibility(View.GONE);
        }
    }


    private void setProductName()
    {
        TextView productNameTextView = rootView.findViewById(R.id.productNameTextView);
        productNameTextView.setText(this.device.getDisplayName());
    }


    private void setSignalStrength()
    {
        ImageView signalStrengthImageView = rootView.findViewById(R.id.signalStrengthImageView);

        float                       fraction = 0;

        // Derives a fraction from the sort order: instant switches use computeFraction with a
        // fixed second argument, and other types use getLevelFraction.
        if(device.getSwitchType() == ProductType.InstantSwitch)
        {
            fraction = AppUtils.computeFraction(device.getSortOrder(), -65);
        }
        else
        {
            fraction = AppUtils.getLevelFraction(device.getSortOrder());
        }
        // Rounds to the nearest of the six icons: 0.3 gives 1.5 plus 0.5, so icon 2, and 0.5 gives
        // 3.0, so icon 3.
        int     index = (int)((5 * fraction) + 0.5f);

        int[]   signalStrengthImages = new int[]{
                R.drawable.icon_signal_0,
                R.drawable.icon_signal_1,
                R.drawable.icon_signal_2,
                R.drawable.icon_signal_3,
                R.drawable.icon_signal_4,
                R.drawable.icon_signal_5};
        int     signalImage = signalStrengthImages[index];

        signalStrengthImageView.setImageResource(signalImage);
    }


    public static BaseScreen newInstance(SecondaryStatusFeature.SecondaryStatus device)
    {
        if(device != null && device.getSwitchType() != null)
        {
            switch (device.getSwitchType()) {
                case WallSwitch:
                case Dimmer:
                    return FragmentSecondaryInWallDetails.newInstance(device);
                case InstantSwitch:
                    return FragmentInstantSwitchDetails.newInstance(device);
            }
        }
        // Returns null for a null device, a missing switch type, or any type other than the three
        // handled.
        return null;
    }


    void refreshDetails()
    {
        // The disabled overlays and the no-connection row are shown while the device is inactive.
        setupConnectionOverlay(!device.isActive());
        setProductName();
        setSignalStrength();
        setFirmwareText();
        setConnectionStatus();
        setupDiagnosticButton();
        setupDeleteButton();
        setupIdentifyButton();
    }


    void setDeleteVisible(boolean visible)
    {
        RelativeLayout rlDelete = rootView.findViewById(R.id.deleteRelativeLayout);
        if(rlDelete == null)
        {
            return;
        }
        rlDelete.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
