/*
 * Value object that pairs a device with a schedule and a selection flag; its three final fields
 * are set by the constructor and only read back through the getters.
 */
package app.dashboard;

import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;

public class DeviceEntry
{

    /**
     * Fixed at construction; there is no setter.
     */
    private final boolean selected;

    private final AbstractDevice device;
    private final ScheduleManager.Schedule target;

    public DeviceEntry(AbstractDevice device, ScheduleManager.Schedule target, boolean selected)
    {
        this.device = device;
        this.target = target;
        this.selected = selected;
    }


    public boolean isSelected()
    {
        return selected;
    }


    public AbstractDevice getDevice()
    {
        return device;
    }


    public ScheduleManager.Schedule getTarget()
    {
        return target;
    }

}
