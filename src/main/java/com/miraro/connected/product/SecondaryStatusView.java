/*
 * A LinearLayout that inflates a status card and fills its text fields from one SecondaryStatus
 * given at construction. init sets every value once and registers no listener, so a new view must
 * be built to show changed values.
 */
package com.miraro.connected.product;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.utilities.AppUtils;

public class SecondaryStatusView extends LinearLayout
{
    private final SecondaryStatusFeature.SecondaryStatus status;
    /**
     * While null, setTitle uses the display-name form of the title.
     */
    private Integer secondaryIndex = null;
    
    public SecondaryStatusView(Context context, SecondaryStatusFeature.SecondaryStatus status)
    {
        super(context);
        this.status = status;
        this.init(context);
    }
    
    /**
     * Inflating with this as the root attaches the layout to this view, so findViewById works in
     * every setter that follows.
     */
    private void init(Context context)
    {
        LinearLayout.inflate(context, R.layout.view_secondary_status, this);
        this.setTitle();
        this.setStatus();
        this.setVerified();
        this.setRssi();
        this.setFirmwareRevision();
        this.setDisconnectCount();
        this.setVerificationCount();
        this.setOtaStatus();
    }
    
    /**
     * Numbers are turned into text by appending an empty string, because setText with a bare int
     * would be read as a resource id.
     */
    private void setDisconnectCount()
    {
        TextView disconnectCountTextView = (TextView) this.findViewById(R.id.disconnectCountTextView);
        
        disconnectCountTextView.setText(status.getLevel() + "");
    }
    
    private void setFirmwareRevision()
    {
        TextView firmwareRevisionTextView = (TextView) this.findViewById(R.id.firmwareRevisionTextView);
        
        firmwareRevisionTextView.setText(status.getLabel());
    }
    
    /**
     * If looking up the status's string resource throws, for example because getStatus returns
     * null or the id is not a string resource, the raw status index is shown instead.
     */
    private void setOtaStatus()
    {
        TextView otaStatusTextView = (TextView) this.findViewById(R.id.otaStatusTextView);
        try
        {
            otaStatusTextView.setText(AppUtils.getAppString(status.getStatus().getResId()));
        }
        catch (Exception e)
        {
            otaStatusTextView.setText(status.getStatusIndex() + "");
        }
    }
    
    private void setRssi()
    {
        TextView rssiTextView = (TextView) this.findViewById(R.id.rssiTextView);
        
        rssiTextView.setText(status.getSortOrder() + "");
    }
    
    
    private void setStatus()
    {
        TextView statusTextView = (TextView) this.findViewById(R.id.statusTextView);
        
        statusTextView.setText(status.getSssCode().toString());
    }
    
    /**
     * The title is formatted from a string resource, using the secondary index when it is set and
     * the status display name otherwise.
     */
    private void setTitle()
    {
        TextView titleTextView = (TextView) this.findViewById(R.id.titleTextView);
        
        if (this.secondaryIndex != null)
        {
            titleTextView.setText(AppUtils.getFormattedString(R.string.secondary_x_status, this.secondaryIndex));
        }
        else
        {
            titleTextView.setText(AppUtils.getFormattedString(R.string.x_status, this.status.getDisplayName()));
        }
    }
    
    private void setVerificationCount()
    {
        TextView verificationCountTextView = (TextView) this.findViewById(R.id.verificationCountTextView);
        
        verificationCountTextView.setText(status.getModeIndex() + "");
    }
    
    
    
    /**
     * Enabled shows as 1 and disabled as 0.
     */
    private void setVerified()
    {
        TextView verifiedTextView = (TextView) this.findViewById(R.id.verifiedTextView);
        
        verifiedTextView.setText(status.isEnabled() ? "1" : "0");
    }
}
