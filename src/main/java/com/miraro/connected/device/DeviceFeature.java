package com.miraro.connected.device;

import app.eventbus.EventBus;

/**
 * Base class for one feature of a ProductDevice. A switchIndex of -1 means the feature is not
 * tied to one switch.
 */
public abstract class DeviceFeature
{
    final ProductDevice device;
    int switchIndex = -1;

    DeviceFeature(ProductDevice device)
    {
        this.device = device;
    }

    protected abstract void refreshState();

    public void onCharacteristicChanged(boolean success, ProductDevice.CharacteristicKey key, Object value)
    {

    }

    /**
     * A value of -1 on either side matches everything.
     */
    private boolean matchesIndex(int compareTo)
    {
        return switchIndex == -1 || compareTo == -1 || switchIndex == compareTo;
    }

    public ProductDevice getDevice()
    {
        return device;
    }

    public int getSwitchIndex()
    {
        return switchIndex;
    }

    /**
     * DeviceEvent events are posted once with the device. Other events are posted once per connection
     * whose apex state matches switchIndex. A null event is dropped.
     */
    final <E extends Enum> void notifyEvent(E event, Object... params)
    {
        if(event == null)
        {
            return;
        }

        if(event instanceof DeviceEvent)
        {
            EventBus.getInstance().postWithArgs(event, device, params);
        }
        else
        {
            device.forEachConnection(new ProductDevice.ConnectionVisitor()
            {
                @Override
                public void visit(AbstractDevice connection)
                {
                    if(matchesIndex(connection.getApexState()))
                    {
                        EventBus.getInstance().postWithArgs(event, connection, params);
                    }
                }
            });
        }
    }
}
