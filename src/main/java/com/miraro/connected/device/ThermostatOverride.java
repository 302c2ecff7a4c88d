/*
 * Tracks a thermostat override, made of a mode, a duration and a start time, held in one GoIP
 * characteristic as a MessagePack map. refreshState and the notify callback both pass the raw
 * bytes to decodeOverride. That method rebuilds all three fields and then runs onExpiryCheck,
 * which either ends an expired Override or schedules itself again through scheduleExpiry on the
 * main-thread handler. Callers set the fields through the setters and then call sendOverride to
 * write them.
 */
package com.miraro.connected.device;

import android.os.Handler;
import android.os.Looper;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.packet.P_GoIPPacker;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public class ThermostatOverride extends DeviceFeature
{
    /**
     * The ordinal is the wire value in both decodeOverride and sendOverride: Off is 0, Override 1
     * and Hold 2. Reordering the constants changes what is sent and read.
     */
    public enum ThermostatOverrideMode
    {
        Off(R.string.thermo_override_off),
        Override(R.string.thermo_override_override),
        Hold(R.string.thermo_override_hold);

        private final int       displayNameRes;

        ThermostatOverrideMode(int displayNameRes)
        {
            this.displayNameRes = displayNameRes;
        }

        public int getDisplayNameRes()
        {
            return displayNameRes;
        }
    }

    private final UUID      serviceUuid       = UUID.fromString("ceb91e01-ad0f-48fe-aeec-042e02381611");
    private final UUID      overrideUuid      = UUID.fromString("ceb91e02-ad0f-48fe-aeec-042e02381611");

    private long            overrideCharId;

    private long            overrideDuration;       // Duration in milliseconds.
    /**
     * Holds null until the first decode, a case getOverrideLabel allows for.
     */
    private ThermostatOverrideMode      overrideMode;
    private long            overrideStart;          // Start time, in milliseconds since the Epoch.

    private final DateFormat    dateFormat          = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private final Handler       handler;
    /**
     * Created once and reused, so that removeCallbacks can cancel the same Runnable that was
     * posted.
     */
    private Runnable            expiryTask;

    {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Expiry checks run on the main looper, the same thread as UI work.
        handler = new Handler(Looper.getMainLooper());
    }

    public ThermostatOverride(ProductDevice parent)
    {
        super(parent);
    }

    /**
     * Acts only in Override mode. Once start plus duration has passed, it switches to Off through
     * setOverrideMode, which updates local state and the UI only. Otherwise it schedules another
     * check.
     */
    private void onExpiryCheck()
    {
        if (overrideMode != ThermostatOverrideMode.Override) {
            return;
        }

        long currentTimestamp = System.currentTimeMillis();
        long expiryTime = overrideStart + overrideDuration;

        // Kill the override if it's expired, reschedule
        // this function to run again otherwise.
        if (currentTimestamp >= expiryTime) {
            setOverrideMode(ThermostatOverrideMode.Off);
        }
        else {
            scheduleExpiry();
        }
    }

    private void onOverrideChanged(Object boxedValue)
    {
        byte [] rawData = (byte[])boxedValue;

        try
        {
            decodeOverride(rawData);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Parses a yyyy-MM-dd'T'HH:mm:ss'Z' string, read as GMT, into milliseconds since the Epoch.
     * Any failure returns 0.
     */
    private long parseTimestamp(String dateString)
    {
        long timestamp = 0;

        try {
            // Build the date, convert the date into milliseconds.
            // The 'Z' in the pattern is a literal; the DateFormat's
            // time zone is set to GMT.
            Date date = dateFormat.parse(dateString);
            timestamp = date.getTime();

            Logger.log("Date of '" + dateString + "' converted to a timestamp of " + timestamp);
        }
        catch (Exception err) {
        }

        return timestamp;
    }

    /**
     * Resets the mode to Off and the duration and start to 0 before reading, so keys missing from
     * the map keep those values. Key 1 holds the mode ordinal, key 2 the duration in minutes, and
     * key 3 the start date string. Example: the map {1: 1, 2: 90} gives Override for 90 × 60 ×
     * 1000 = 5,400,000 ms, with start 0.
     */
    private void decodeOverride(byte[] data) throws IOException
    {
        final MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);

        overrideMode        = ThermostatOverrideMode.Off;
        overrideDuration    = 0;
        overrideStart       = 0;

        final int mapSize = unpacker.unpackMapHeader();

        for (int i = 0; i < mapSize; ++i)
        {
            // Read in key.
            final int key = unpacker.unpackInt();

            switch (key)
            {
                case 1:
                    final int rawOverrideType = unpacker.unpackInt();
                    // A number outside 0..2 throws ArrayIndexOutOfBoundsException.
                    overrideMode = ThermostatOverrideMode.values()[rawOverrideType];
                    break;

                case 2:
                    long rawDuration = unpacker.unpackLong();
                    overrideDuration = rawDuration * 60 * 1000;     // Convert minutes to milliseconds.
                    break;

                case 3:
                    String dateString = unpacker.unpackString();

                    long timestamp = parseTimestamp(dateString);
                    overrideStart = timestamp;
                    break;
            }
        }

        // Sync our UI.
        notifyEvent(ProductEvent.THERMO_OVERRIDE_CHANGED);

        // If the override mode changed to something, schedule its expiry.
        onExpiryCheck();
    }

    /**
     * The delay is the time left until start plus duration, plus 500 ms. Example: a 30-minute
     * override that began 20 minutes ago gives 600,000 + 500 = 600,500 ms. Any pending check is
     * removed first, so only one is ever queued.
     */
    private void scheduleExpiry()
    {
        if (overrideMode != ThermostatOverrideMode.Override) {
            return;
        }

        long currentTimestampMilli = System.currentTimeMillis();
        long expiryTime = overrideStart + overrideDuration;
        long expiryDelay = expiryTime - currentTimestampMilli;
        expiryDelay += 500; // Schedule the expiry a little bit past the expiry time.

        if (expiryTask != null) {
            handler.removeCallbacks(expiryTask);
        }
        else {
            expiryTask = ThermostatOverride.this::onExpiryCheck;
        }
        handler.postDelayed(expiryTask, expiryDelay);
    }

    private String formatStartTime()
    {
        // Format the start time, moved 1.5 seconds into the past, as a UTC date string.
        Date date = new Date(overrideStart - 1500);
        String dateStr = dateFormat.format(date);

        Logger.log("Timestamp of " + (overrideStart - 1500) + " converted to a date of '" + dateStr + "'.");

        return dateStr;
    }

    @Override
    protected void refreshState()
    {
        overrideCharId = device.getGoIPDevice().getCharIid(serviceUuid, overrideUuid);
        GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);
        GoIPCharacteristic overrideChar = service.getCharacteristic(overrideCharId);
        byte[] rawData = overrideChar.getValue_bytes();

        try
        {
            decodeOverride(rawData);
        }
        catch (IOException e)
        {
        }

        device.registerNotifyCallback(device.getGoIPDevice().getAid(), overrideCharId, val -> onOverrideChanged(val));
    }

    /**
     * Packs a MessagePack map. Override sends three entries (mode, duration in minutes, start
     * date), while the other modes send only the mode. The duration is divided back to whole
     * minutes, so 90,500 ms goes out as 1. Local state is neither changed nor announced here.
     */
    public void sendOverride()
    {
        // Encode the whole packet.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final P_GoIPPacker packer = P_GoIPPacker.newPacker(stream);

        try {
            packer.packMapHeader((overrideMode == ThermostatOverrideMode.Override ? 3 : 1));
            packer.packInt(1);
            packer.packInt(overrideMode.ordinal());

            if (overrideMode == ThermostatOverrideMode.Override) {
                // Only an override carries a duration and a start date.
                packer.packInt(2);
                packer.packUint32(overrideDuration / (1000 * 60));      // Duration in minutes.

                packer.packInt(3);
                packer.packString(formatStartTime());
            }
        } catch (IOException e) {
        }

        try {
            packer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final byte[] encodedData = stream.toByteArray();

        try {
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        device.writeValue(this, device.getGoIPDevice().getAid(), overrideCharId, encodedData);
    }

    public long getOverrideDuration()
    {
        return overrideDuration;
    }

    public ThermostatOverrideMode getOverrideMode()
    {
        return overrideMode;
    }

    public String getOverrideLabel()
    {
        return overrideMode == null ? "" : AppUtils.getAppString(overrideMode.getDisplayNameRes());
    }

    public long getOverrideStart()
    {
        return overrideStart;
    }

    /**
     * Stores the value only; nothing is sent until sendOverride.
     */
    public void setOverrideDuration(long overrideDuration)
    {
        this.overrideDuration = overrideDuration;
    }

    /**
     * Updates the mode and notifies the UI. It neither sends the change nor reschedules an expiry
     * check.
     */
    public void setOverrideMode(ThermostatOverrideMode overrideMode)
    {
        this.overrideMode = overrideMode;
        notifyEvent(ProductEvent.THERMO_OVERRIDE_CHANGED);
    }

    public void setOverrideStart(long overrideStart)
    {
        this.overrideStart = overrideStart;
    }
}
