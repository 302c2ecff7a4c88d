/*
 * On/off control for one outlet of a device, chosen by the index given to the constructor.
 * refreshState scans the outlet services and, for the matching one, copies the service iid, the On
 * iid and the On value into the inherited fields and subscribes to SWITCH_SERVICE_CHANGED.
 */
package com.miraro.connected.device;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.GoIPUuids;

import java.util.Collection;

public class OutletFeature extends OnOffControl {

    public OutletFeature(ProductDevice device, int index)
    {
        super(device);
        // switchIndex is an inherited field that refreshState compares against, so it must hold
        // this index before the state is refreshed.
        this.switchIndex = index;
    }

    @Override
    protected void refreshState()
    {
        // The outlet service whose QUATERNARY_UUID value equals switchIndex is used. If none
        // matches, the inherited fields keep their values and nothing is subscribed.
        Collection<GoIPService> serviceCollection = device.getGoIPDevice().getServiceMultiple(device.getGoIPDevice().getAid(), GoIPUuids.OUTLET_SERVICE);
        for (GoIPService service: serviceCollection)
        {
            GoIPCharacteristic outletCharacteristic = service.getCharacteristic(BleUuids.QUATERNARY_UUID);
            // Every scanned outlet service has its QUATERNARY_UUID characteristic read as an int,
            // not only the one that matches.
            int outlet = outletCharacteristic.getValue_int();
            if (outlet == switchIndex)
            {
                serviceIid = service.getIid();
                GoIPCharacteristic onCharacteristic = service.getCharacteristic(GoIPUuids.ON);
                characteristicId = onCharacteristic.getIid();
                on = onCharacteristic.getValue_boolean();
                subscribe(ProductEvent.SWITCH_SERVICE_CHANGED);
                // The first matching service wins, and any later service with the same index is
                // ignored.
                break;
            }
        }
    }

}
