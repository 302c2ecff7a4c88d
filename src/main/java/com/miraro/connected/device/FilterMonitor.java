/*
 * Tracks a filter's lifetime, runtime and changed flag from a GoIP service, and reports remaining
 * life as percent text. refreshState reads the starting values and registers notify callbacks for
 * runtime and the changed flag. Lifetime changes only through refreshState or setFilterLifetime.
 * resetFilter writes the reset characteristic; when the device reports that write in
 * onCharacteristicChanged, the reset time goes to every connection and runtime drops to 0.
 */
package com.miraro.connected.device;

import app.ui.util.MathUtils;
import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPService;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.UUID;

public class FilterMonitor extends DeviceFeature
{
    private final UUID      serviceUuid        = UUID.fromString("4f61aa01-40f5-4ed9-8968-5c99c3de8a6e");
    private final UUID      lifetimeUuid       = UUID.fromString("4f61aa02-40f5-4ed9-8968-5c99c3de8a6e");
    private final UUID      runtimeUuid        = UUID.fromString("4f61aa03-40f5-4ed9-8968-5c99c3de8a6e");
    private final UUID      resetUuid          = UUID.fromString("4f61aa04-40f5-4ed9-8968-5c99c3de8a6e");
    private final UUID      filterChangedUuid  = UUID.fromString("4f61aa05-40f5-4ed9-8968-5c99c3de8a6e");

    private long            lifetimeCharId;
    private long            runtimeCharId;
    private long            resetCharId;
    private long            filterChangedCharId;

    /**
     * Lifetime and runtime must share one unit, since the percentage divides one by the other.
     */
    private int             filterLifetime;
    private int             filterRuntime;
    private boolean         filterChanged;

    public FilterMonitor(ProductDevice parent)
    {
        super(parent);
    }

    /**
     * Returns remaining life as a fraction, not a percent; the "%" pattern in getLifePercentText
     * multiplies it by 100. Example: lifetime 1000 and runtime 250 give 750 / 1000 = 0.75, shown
     * as "75%". A runtime past the lifetime gives a negative fraction, which is clamped against
     * the 0 lower bound.
     */
    private float computeLifePercent()
    {
        float lifeRemaining = filterLifetime - filterRuntime;
        float totalLifetime = filterLifetime;
        float result = (lifeRemaining / totalLifetime);
        return MathUtils.clamp(result, 0f, 100f);
    }

    /**
     * Notify callback for runtime. The boxed value may be any Number and is truncated to int.
     */
    private void onRuntimeChanged(Object boxedValue)
    {
        filterRuntime = ((Number)boxedValue).intValue();

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_FILTER_RUNTIME_CHANGED);
    }

    private void onFilterChangedUpdate(Object boxedValue)
    {
        filterChanged = (Boolean)boxedValue;

        notifyEvent(ProductEvent.THERMO_FILTER_CHANGEFILTER_CHANGED);
    }

    /**
     * Resolves the ids, reads the three starting values, then registers callbacks for runtime and
     * the changed flag only.
     */
    @Override
    protected void refreshState()
    {
        lifetimeCharId          = device.getGoIPDevice().getCharIid(serviceUuid, lifetimeUuid);
        runtimeCharId           = device.getGoIPDevice().getCharIid(serviceUuid, runtimeUuid);
        resetCharId             = device.getGoIPDevice().getCharIid(serviceUuid, resetUuid);
        filterChangedCharId     = device.getGoIPDevice().getCharIid(serviceUuid, filterChangedUuid);

        GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);

        filterLifetime = service.getCharacteristic(lifetimeCharId).getValue_int();
        filterRuntime = service.getCharacteristic(runtimeCharId).getValue_int();
        filterChanged = service.getCharacteristic(filterChangedCharId).getValue_boolean();

        device.registerNotifyCallback(device.getGoIPDevice().getAid(), runtimeCharId, val -> onRuntimeChanged(val));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), filterChangedCharId, val -> onFilterChangedUpdate(val));
    }

    @Override
    public void onCharacteristicChanged(boolean success, ProductDevice.CharacteristicKey key, Object value)
    {
        // Only results for the reset characteristic are handled; results for other keys are
        // ignored.
        if (key.getIid() == resetCharId)
        {
            // Captured once, so every connection receives the same reset time.
            final long now = Calendar.getInstance().getTimeInMillis();

            // Pass the reset time to every connection of the device.
            device.forEachConnection(new ProductDevice.ConnectionVisitor() {
                @Override
                public void visit(AbstractDevice visitingDevice) {
                    visitingDevice.resetFilterLifetime(now);
                }
            });

            // The filter was reset, so its runtime starts over.
            this.filterRuntime = 0;
        }
    }

    public boolean isFilterChanged() {
        return filterChanged;
    }

    public int getFilterLifetime() {
        return filterLifetime;
    }

    public String getLifePercentText() {
        final DecimalFormat format = new DecimalFormat("###%");
        return format.format(computeLifePercent());
    }

    /**
     * Runtime is left as it is here; it is zeroed only when the device reports this write.
     */
    public void resetFilter() {
        device.writeValue(this, device.getGoIPDevice().getAid(), resetCharId, Boolean.TRUE);
    }

    /**
     * Returns early when there is no GoIP device or the value is unchanged. Otherwise it stores
     * the value before writing, so getFilterLifetime and the percentage reflect it at once, and
     * then notifies the UI.
     */
    public void setFilterLifetime(int newLifetime)
    {
        if (device.getGoIPDevice() == null)
        {
            return;
        }

        if (filterLifetime == newLifetime) {
            return;
        }

        filterLifetime = newLifetime;

        device.writeValue(this, device.getGoIPDevice().getAid(), lifetimeCharId, filterLifetime);

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_FILTER_LIFETIME_CHANGED);
    }
}
