/*
 * Supplies on/off state from either the stateful programmable switch service or the plain switch
 * service, chosen once by the constructor flag.
 */
package com.miraro.connected.device;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.GoIPUuids;

public class SwitchServiceFeature extends OnOffControl
{
    private final boolean stateful;

    public SwitchServiceFeature(ProductDevice device, boolean stateful)
    {
        super(device);

        this.stateful = stateful;
    }

    @Override
    protected void refreshState()
    {
        // Fills the inherited fields from cached values. The stateful flag picks the service, so
        // serviceIid and characteristicId both depend on it.
        GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), (stateful ? GoIPUuids.STATEFUL_PROGRAMMABLE_SWITCH_SERVICE : GoIPUuids.SWITCH_SERVICE));

        serviceIid = service.getIid();

        GoIPCharacteristic onChar = service.getCharacteristic(GoIPUuids.ON);
        characteristicId = onChar.getIid();
        on = onChar.getValue_boolean();

        subscribe(ProductEvent.SWITCH_SERVICE_CHANGED);
    }
}
