/*
 * Holds a device's weekly schedule and moves it between the app and a GATT-over-IP characteristic.
 * The data is encoded as MessagePack bytes when the device has the MessagePackSchedule firmware
 * feature and as JSON text otherwise. On the wire a schedule is a flat list of ScheduleEntry
 * records, each one attribute value at a UTC time of day on a bitmask of weekdays; parsing shifts
 * them to local time, and mergeEntries folds records that share time and day mask into one
 * Schedule holding several attributes. refreshState must run first: it records the
 * characteristic's iid, which writes and notifications depend on, and seeds both the working list
 * and a separate backup copy. Edits change the working list, writeSchedule flattens it back into
 * UTC entries, and groupByDay/getDayGroups turn it into per-day time windows.
 */
package com.miraro.connected.device;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import c.i.a.async.Strings;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;
import com.cyritro.gattoip.packet.P_GoIPPacker;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.BooleanValue;
import org.msgpack.value.FloatValue;
import org.msgpack.value.IntegerValue;
import org.msgpack.value.Value;

@SuppressWarnings("WeakerAccess")
public class ScheduleManager extends DeviceFeature {

    /**
     * Weekdays in Monday-first order, each with a one-letter code used in the JSON "day" string
     * and a distinct bit in the 7-bit day mask, Monday 1 up to Sunday 64.
     */
    public enum Day {

        Monday("M", 1 << 0),
        Tuesday("T", 1 << 1),
        Wednesday("W", 1 << 2),
        Thursday("R", 1 << 3),
        Friday("F", 1 << 4),
        Saturday("S", 1 << 5),
        Sunday("U", 1 << 6);

        private final String code;
        private final int bit;
        private static HashMap<String, Day> dayByCode;
        /**
         * Monday to Friday gives 0b0011111 = 31; allDaysMask adds Saturday and Sunday for 127.
         */
        final static int weekdaysMask = Monday.bit | Tuesday.bit | Wednesday.bit | Thursday.bit | Friday.bit;
        public final static int allDaysMask = weekdaysMask | Saturday.bit | Sunday.bit;

        Day(String inCode, int bit) {

            this.code = inCode;
            this.bit = bit;
        }

        /**
         * Reads an 8-slot flag array where slot 0 means every day and slots 1 to 7 are Monday to
         * Sunday; when slot 0 is set the other slots are not read. E.g.
         * {false,true,false,true,false,true,false,false} gives 1|4|16 = 21 (Monday, Wednesday,
         * Friday). The array needs at least 8 slots unless slot 0 is true.
         */
        public static int fromFlags(boolean[] days) {
            if (days[0]) {
                return allDaysMask;
            }
            else {
                int bitmask = 0;
                Day[] ordinalMappedDays = {Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday};
                for (int index = 0; index < ordinalMappedDays.length; index++) {
                    if (days[index + 1]) {
                        bitmask |= ordinalMappedDays[index].getBit();
                    }
                }
                return bitmask;
            }
        }

        /**
         * Maps the short-name string resources back to days; any other resource id falls back to
         * the current day instead of failing.
         */
        public static Day fromResource(int inResId) {
            switch (inResId) {
                case R.string.m:
                    return Monday;
                case R.string.t:
                    return Tuesday;
                case R.string.w:
                    return Wednesday;
                case R.string.th:
                    return Thursday;
                case R.string.f:
                    return Friday;
                case R.string.sa:
                    return Saturday;
                case R.string.su:
                    return Sunday;
                default:
                    return today();
            }
        }

        /**
         * Builds the code-to-day lookup on first use and reuses it afterwards; setDays relies on
         * it to reject letters outside MTWRFSU.
         */
        static HashMap<String, Day> getCodeMap() {

            if (dayByCode == null) {

                dayByCode = new HashMap<>();
                for (Day day: values()) {

                    dayByCode.put(day.getCode(), day);
                }
            }

            return dayByCode;
        }

        /**
         * Inverse of fromFlags: the full 127 mask sets all 8 slots, including the every-day slot
         * 0, while any other mask leaves slot 0 false and sets slot index+1 for each day bit. For
         * example, 21 sets slots 1, 3 and 5. Slot order follows values(), which is Monday first.
         */
        public static boolean[] toFlags(int bitmask) {
            boolean[] result = new boolean[8];
            if (bitmask == allDaysMask) {
                for (int index = 0; index < 8; index++) {
                    result[index] = true;
                }
            }
            else {
                for (int index = 0; index < 7; index++) {
                    result[index+1] = (values()[index].getBit() & bitmask) != 0;
                }
            }

            return result;
        }

        /**
         * Translates Calendar's Sunday-first DAY_OF_WEEK numbering into this enum; the default
         * shares the Sunday branch, so an unexpected value still yields a day.
         */
        public static Day today() {

            Calendar calendar = Calendar.getInstance();
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {

                default:
                case Calendar.SUNDAY:
                    return Sunday;
                case Calendar.MONDAY:
                    return Monday;
                case Calendar.TUESDAY:
                    return Tuesday;
                case Calendar.WEDNESDAY:
                    return Wednesday;
                case Calendar.THURSDAY:
                    return Thursday;
                case Calendar.FRIDAY:
                    return Friday;
                case Calendar.SATURDAY:
                    return Saturday;
            }
        }

        /**
         * Returns the localized abbreviation from the same resources that fromResource maps back,
         * so the two round-trip.
         */
        public String getShortName() {
            switch (this) {
                case Monday:
                    return AppUtils.getAppString(R.string.m);
                case Tuesday:
                    return AppUtils.getAppString(R.string.t);
                case Wednesday:
                    return AppUtils.getAppString(R.string.w);
                case Thursday:
                    return AppUtils.getAppString(R.string.th);
                case Friday:
                    return AppUtils.getAppString(R.string.f);
                case Saturday:
                    return AppUtils.getAppString(R.string.sa);
                case Sunday:
                default:
                    return AppUtils.getAppString(R.string.su);
            }
        }

        public int getBit() {

            return bit;
        }

        String getCode() {

            return code;
        }

        public String getFullName() {

            switch (this) {
                case Monday:
                    return AppUtils.getAppString(R.string.monday);
                case Tuesday:
                    return AppUtils.getAppString(R.string.tuesday);
                case Wednesday:
                    return AppUtils.getAppString(R.string.wednesday);
                case Thursday:
                    return AppUtils.getAppString(R.string.thursday);
                case Friday:
                    return AppUtils.getAppString(R.string.friday);
                case Saturday:
                    return AppUtils.getAppString(R.string.saturday);
                case Sunday:
                default:
                    return AppUtils.getAppString(R.string.sunday);
            }
        }
    }

    /**
     * Attributes a schedule can set, each with its wire id and the Java class its value must have.
     * Brightness and TargetTemperature share id 0x0E and differ only by value class, so decoding
     * the id alone picks Brightness, the first one declared, and the value class then decides
     * through fixValueType.
     */
    public enum ScheduleAttribute {

        Switch(0x0B, Boolean.class),
        Switch2(0x10, Boolean.class),
        Brightness(0x0E, Integer.class),
        Fan(0xB0, Boolean.class),
        FanSpeed(0x1D, Integer.class),
        Nightlight(0x15, Boolean.class),
        TargetTemperature(0x0E, Float.class);

        private final int id;

        Class getValueClass() {
            return valueClass;
        }

        private final Class valueClass;

        int getId() {
            return id;
        }

        ScheduleAttribute(int id, @NonNull Class valueClass) {

            this.id = id;
            this.valueClass = valueClass;
        }
    }

    /**
     * Checked failure for malformed schedule data, carrying either a message or the underlying
     * JSON exception.
     */
    static
    class ScheduleException extends Exception {

        ScheduleException(String message) {

            super(message);
        }

        ScheduleException(Throwable inner) {

            super(inner);
        }
    }

    /**
     * One wire record: a single attribute and value applied at timeMillis (milliseconds after
     * midnight) on the days in the day mask. Parsed records hold local time after toLocalTime;
     * records about to be written are shifted to UTC by normalizeAll, which can move them to a
     * neighbouring day.
     */
    private static
    class ScheduleEntry implements Comparable<ScheduleEntry> {

        int days = 0;
        long timeMillis = 0;

        ScheduleAttribute type = ScheduleAttribute.Switch;
        private Object value = Boolean.FALSE;

        /**
         * Shared formatters that formatTime rebuilds on every call, so their pattern follows the
         * current 12/24-hour setting.
         */
        private static SimpleDateFormat timeFormat;
        private static SimpleDateFormat timeFormatSeconds;

        ScheduleEntry() {}

        /**
         * Takes the first attribute in declaration order with this id, so 0x0E resolves to
         * Brightness; an id with no match leaves type null, which the parsers use to drop the
         * record.
         */
        private void setTypeById(int id) {
            for (ScheduleAttribute t: ScheduleAttribute.values()) {
                if (t.getId() == id) {
                    type = t;
                    return;
                }
            }

            type = null;
        }

        /**
         * Converts the entries to UTC and sorts them in place before serializing, so both the
         * caller's list and its entries are changed. Each element becomes an object holding the
         * day letters, a 24-hour hh:mm:ss time, the attribute id and the raw value.
         */
        static String toJsonString(List<ScheduleEntry> inEntries) throws JSONException {

            normalizeAll(inEntries);

            JSONArray array = new JSONArray();
            for (ScheduleEntry entry: inEntries) {

                array.put(entry.toJson());
            }
            return array.toString();
        }

        /**
         * The time is forced to 24-hour form with seconds, which setTime parses back; e.g.
         * 27,015,000 ms becomes "07:30:15".
         */
        private JSONObject toJson() throws JSONException {

            JSONObject json = new JSONObject();
            json.put("day", daysString());
            json.put("time", formatTime(true, true));
            json.put("type", type.getId());
            json.put("value", value);

            return json;
        }

        /**
         * Writes a map of four pairs with small integer keys: 1 the attribute id, 3 the hh:mm:ss
         * time, 4 the day mask in one byte (127 fits) and 2 the value. unpackEntry reads the same
         * keys. A failure part way through is printed and leaves whatever was already written in
         * the stream.
         */
        private void packInto(P_GoIPPacker packer) {

            try {
                packer.packMapHeader(4);
                packer.packUint8((byte)0x01);
                packer.packUint32(type.getId());
                packer.packUint8((byte)0x03);
                packer.packString(formatTime(true, true));
                packer.packUint8((byte)0x04);
                packer.packUint8((byte)days);
                packer.packUint8((byte)0x02);
                this.packValue(packer, value);
            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Normalizes the list to UTC and time order, then writes an array header with the entry
         * count followed by each entry's map. The flush comes before toByteArray so that anything
         * the packer still holds is in the copied bytes.
         */
        static byte[] toMsgPackBytes(List<ScheduleEntry> entries) throws IOException {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            P_GoIPPacker packer = P_GoIPPacker.newPacker(baos);

            normalizeAll(entries);

            packer.packArrayHeader(entries.size());
            for (ScheduleEntry entry: entries) {

                entry.packInto(packer);
            }
            try {
                packer.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            byte[] result = baos.toByteArray();

            try {
                baos.flush();
                baos.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * When the value's class differs from what the attribute expects, looks for another
         * attribute with the same id whose class matches and switches to it. For example, id 0x0E
         * decoded as Brightness but holding a Float becomes TargetTemperature. With no such
         * sibling the type stays as it was, and a null type is left alone.
         */
        private void fixValueType() {
            if (type == null) return;
            Class expectedClass = type.getValueClass();
            Class valueClass = this.value.getClass();

            if (expectedClass != valueClass) {
                for (ScheduleAttribute type : ScheduleAttribute.values()) {
                    if (type == this.type) continue;    // we already tested this one
                    else if (type.getId() != this.type.getId()) continue;   // this one isn't helping us any
                    else if (type.getValueClass() == valueClass) {
                        this.type = type;
                        break;
                    }
                }
            }
        }

        /**
         * Shifts every entry to UTC, possibly rolling its days, then sorts by time of day only;
         * entries at the same time keep their relative order because Collections.sort is stable.
         */
        private static List<ScheduleEntry> normalizeAll(List<ScheduleEntry> entries) {
            for (ScheduleEntry entry: entries) {
                entry.toUtcTime();
            }

            Collections.sort(entries);

            return entries;
        }

        /**
         * Chooses the MessagePack encoding from the runtime class. Integers from -128 to 127 go
         * out as a single signed byte, so 40 is packed as int8 and 300 through packInt.
         */
        private static void packValue(P_GoIPPacker packer, Object value) {

            try {
                if (value instanceof String) {
                    packer.packString((String)value);
                }
                else if (value instanceof Long) {
                    packer.packLong((Long)value);
                }
                else if (value instanceof Double) {
                    packer.packDouble((Double)value);
                }
                else if (value instanceof Float) {
                    packer.packFloat((Float)value);
                }
                else if (value instanceof Integer) {
                    if (((Integer)value) <= 127 && ((Integer)value) >= -128) {
                        packer.packInt8((byte) (int) (Integer) value);
                    }
                    else {
                        packer.packInt((Integer) value);
                    }
                }
                else if (value instanceof Short) {
                    packer.packShort((Short)value);
                }
                else if (value instanceof Byte) {
                    packer.packByte((Byte)value);
                }
                else if (value instanceof byte[]) {
                    byte[] temp = (byte[])value;
                    packer.packBinaryHeader(temp.length);
                    packer.writePayload(temp);
                }
                else if (value instanceof Boolean) {
                    packer.packBoolean((Boolean)value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads day, time and type, then reads the value according to the attribute's class. A
         * record whose type id is unknown comes back with a null type and the default false value,
         * and the callers discard it. JSON errors are wrapped as ScheduleException.
         */
        static ScheduleEntry fromJson(JSONObject json) throws ScheduleException  {

            ScheduleEntry result = new ScheduleEntry();
            try {
                result.setDays(json.getString("day"));
                result.setTime(json.getString("time"));
                result.setTypeById(json.getInt("type"));
                if (result.getType() == null) return result;

                Class vType = result.getType().getValueClass();
                if (vType == Boolean.class) {
                    result.setBooleanValue(json.getBoolean("value"));
                }
                else if (vType == Float.class) {
                    result.setFloatValue((float)json.getDouble("value"));
                }
                else if (vType == Integer.class) {
                    // An Integer-typed id carrying a fractional number, such as 0x0E with 21.5, is
                    // stored as a Float and retyped to the matching Float attribute. The number is
                    // read with getInt only if the type is still Integer-valued afterwards, so
                    // 0x0E with 40 stays Brightness 40.
                    if (json.get("value") instanceof Double) {
                        result.setFloatValue((float)json.getDouble("value"));
                        result.fixValueType();
                    }
                    if (result.getType().getValueClass() == Integer.class) {
                        result.setValue(json.getInt("value"));
                    }
                }
                else {
                    throw new ScheduleException("Unknown value class encountered.  Please fix JSON parser");
                }

                return result;
            }
            catch (JSONException e) {
                throw new ScheduleException(e);
            }
        }

        /**
         * Accepts either a single object or an array of objects at the root, and an empty string
         * gives an empty list. Each record is shifted to local time and kept only if its type is
         * known, and the result is ordered by local time of day.
         */
        static ArrayList<ScheduleEntry> parseJsonList(String json) throws ScheduleException {
            ArrayList<ScheduleEntry> result = new ArrayList<>();
            if (Strings.isEmpty(json)) return result;

            JSONTokener tokenizer = new JSONTokener(json);

            Object rootObject;
            try {
                 rootObject = tokenizer.nextValue();
            } catch (JSONException e) {
                throw new ScheduleException(e);
            }

            if (rootObject instanceof JSONObject) {
                ScheduleEntry singleEntry = fromJson((JSONObject) rootObject);
                singleEntry.toLocalTime();
                if (singleEntry.getType() != null) result.add(singleEntry);
            } else if (rootObject instanceof JSONArray) {
                JSONArray array = (JSONArray) rootObject;
                for (int i = 0; i < array.length(); i++)
                    try {
                        ScheduleEntry entry = fromJson(array.getJSONObject(i));
                        entry.toLocalTime();
                        if (entry.getType() != null) result.add(entry);
                    } catch (JSONException e) {
                        throw new ScheduleException(e);
                    }
            } else {
                throw new ScheduleException("Error parsing, bad object type discovered at root of JSON string");
            }
            Collections.sort(result, (first, second) -> {
                if (first.getTimeMillis() < second.getTimeMillis()) return -1;
                else if (first.getTimeMillis() > second.getTimeMillis()) return 1;
                else return 0;
            });
            return result;
        }

        /**
         * Reads one entry map by integer key, in any key order. The value is typed by its
         * MessagePack kind: float to Float, boolean to Boolean, integer to Integer, and any other
         * kind to true. Because the value may arrive before the type, the class check runs once,
         * after the whole map is read.
         */
        private static ScheduleEntry unpackEntry(MessageUnpacker unpacker) {

            ScheduleEntry result = new ScheduleEntry();

            try {
                int mapLength = unpacker.unpackMapHeader();
                for (int i = 0; i < mapLength; i++) {
                    int key = unpacker.unpackInt();
                    Value mValue;
                    switch (key) {
                        case 0x01:
                            result.setTypeById(unpacker.unpackInt());
                            break;
                        case 0x02:
                            mValue = unpacker.unpackValue();
                            result.setValue(mValue instanceof FloatValue ? ((FloatValue) mValue).toFloat() :
                                    mValue instanceof BooleanValue ? ((BooleanValue) mValue).getBoolean() :
                                    mValue instanceof IntegerValue ? ((IntegerValue) mValue).toInt() :
                                    true);
                            break;
                        case 0x03:
                            result.setTime(unpacker.unpackString());
                            break;
                        case 0x04:
                            result.setDayMask(unpacker.unpackInt());
                            break;
                    }
                }
            } catch (Exception e) {
                // keep whatever fields were read before the failure
            }

            result.fixValueType();
            return result;
        }

        /**
         * Reads the array count that toMsgPackBytes writes, then that many entry maps. Records
         * with an unknown type are skipped and the rest are shifted to local time. Unlike
         * parseJsonList, this list is not sorted; mergeEntries sorts the merged result instead.
         */
        static ArrayList<ScheduleEntry> fromMsgPack(byte[] data) throws IOException {
            MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);

            int listLength = unpacker.unpackArrayHeader();

            ArrayList<ScheduleEntry> result = new ArrayList<>();

            for (int i = 0; i < listLength; i++) {
                ScheduleEntry entry = unpackEntry(unpacker);
                if (entry.getType() == null) continue;
                entry.toLocalTime();
                result.add(entry);
            }

            return result;
        }

        /**
         * Builds the mask from day letters, e.g. "MWF" gives 1|4|16 = 21. An empty string gives 0,
         * and any letter outside MTWRFSU throws.
         */
        private void setDays(String daysString) throws ScheduleException {

            HashMap<String, Day> map = Day.getCodeMap();

            days = 0;
            for (int index=0; index < daysString.length(); index++) {

                String code = "" + daysString.charAt(index);
                Day day = map.get(code);
                if (day == null) {

                    throw new ScheduleException(String.format("Illegal day of the week \"%s\" found.  Valid days are MTWRFSU.", code));
                }

                setDay(day, true);
            }
        }

        /**
         * Accepts "hh:mm" or "hh:mm:ss", checked by total length and component count, and converts
         * the time to milliseconds after midnight; e.g. "07:30:15" gives 1000 * (25,200 + 1,800 +
         * 15) = 27,015,000.
         */
        private void setTime(String timeString) throws ScheduleException {

            String errorMessage = String.format("Invalid time string \"%s\" found.  Valid strings must be in the format \"hh:mm\" or \"hh:mm:ss\".", timeString);

            if (timeString.length() != 5 && timeString.length() != 8) throw new ScheduleException(errorMessage);

            String[] components = timeString.split(":");

            if (components.length != 2 && components.length != 3) throw new ScheduleException(errorMessage);

            long hours = Long.valueOf(components[0]);
            long minutes = Long.valueOf(components[1]);
            long seconds = components.length == 3 ? Long.valueOf(components[2]) : 0;

            this.timeMillis = 1000 * (hours * 60 * 60 + minutes * 60 + seconds);
        }

        void setType(ScheduleAttribute type) {
            this.type = type;
        }

        void setFloatValue(float value) {

            this.value = value;
        }

        /**
         * Only Float, Boolean and Integer are accepted; anything else, null included, throws an
         * unchecked exception, which reaches callers of Schedule.appendEntries.
         */
        void setValue(Object value) {
            if (value instanceof Float || value instanceof Boolean || value instanceof Integer) {

                this.value = value;
            }
            else {
                String name = "<null>";
                if (value != null) {
                    name = value.getClass().getName();
                }
                throw new RuntimeException("Illegal value type " + name + " passed to ScheduleEntry.  Supported types are Float, Integer and Boolean only.");
            }
        }

        void setBooleanValue(boolean value) {

            this.value = value;
        }


        /**
         * Emits letters in Monday-to-Sunday order however the mask was built, so 21 becomes "MWF".
         */
        String daysString() {

            StringBuilder builder = new StringBuilder();
            for (Day day: Day.values()) {
                if (hasDay(day)) {
                    builder.append(day.getCode());
                }
            }
            return builder.toString();
        }

        /**
         * Formats timeMillis as a time of day with formatters pinned to GMT, so the value is read
         * as an offset from midnight with no local shift; force24 overrides the device's
         * 12/24-hour setting. For 27,015,000 ms this gives "07:30:15", or "7:30:15 AM" in 12-hour
         * form with seconds.
         */
        String formatTime(boolean includeSeconds, boolean force24) {

            boolean is24Hour = AppUtils.is24HourFormat();
            if (force24) {
                is24Hour = true;
            }

            timeFormat = new SimpleDateFormat(is24Hour ? "HH:mm" : "h:mm a");
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            timeFormatSeconds = new SimpleDateFormat(is24Hour ? "HH:mm:ss" : "h:mm:ss a");
            timeFormatSeconds.setTimeZone(TimeZone.getTimeZone("GMT"));

            SimpleDateFormat formatter = includeSeconds ? timeFormatSeconds : timeFormat;

            return formatter.format(new Date(getTimeMillis()));
        }

        /**
         * Pulls a time that crossed midnight back into the range from 0 up to one day and moves
         * the day mask with it. It adjusts by one day only, which is enough for a shift by one
         * time-zone offset.
         */
        void normalizeOverflow() {

            if (timeMillis >= DateUtils.DAY_IN_MILLIS) {

                // Rolling forward moves each day to the next one: Sunday's bit 64 becomes 128,
                // which is folded back to Monday's bit 1.
                days <<= 1;
                if ((days & (1 << 7)) != 0) {
                    days &= ~(1 << 7);
                    days |= 1;
                }
                timeMillis -= DateUtils.DAY_IN_MILLIS;
            }
            else if (timeMillis < 0) {

                // Rolling back moves each day to the previous one; Monday's bit would shift out,
                // so it is noted first and re-added as Sunday.
                boolean overflow = (days & 1) != 0;
                days >>>= 1;
                if (overflow) {

                    days |= Day.Sunday.getBit();
                }
                timeMillis += DateUtils.DAY_IN_MILLIS;
            }
        }

        /**
         * Adds the zone's raw offset plus its DST saving when the current moment is in daylight
         * time, so the DST part depends on today's date rather than on the scheduled day.
         * toUtcTime subtracts the same amount, so the two undo each other as long as the DST state
         * does not change between calls.
         */
        void toLocalTime() {

            TimeZone timezone = Calendar.getInstance().getTimeZone();
            boolean daylightSavings = timezone.inDaylightTime(new Date());

            int adjustmentMillis = 0;
            adjustmentMillis += timezone.getRawOffset();
            adjustmentMillis += daylightSavings ? timezone.getDSTSavings() : 0;
            timeMillis += adjustmentMillis;
            normalizeOverflow();
        }

        /**
         * Orders by time of day only and ignores days, so entries at one time on different days
         * compare equal.
         */
        public int compareTo(@NonNull ScheduleEntry entry) {

            if (timeMillis < entry.timeMillis) {

                return -1;
            }
            else if (timeMillis > entry.timeMillis) {

                return 1;
            }
            else {

                return 0;
            }
        }

        boolean hasDay(Day day) {

            return (days & day.getBit()) != 0;
        }

        int getDayMask() {
            return days;
        }

        long getTimeMillis() {

            return timeMillis;
        }

        ScheduleAttribute getType() {
            return type;
        }

        Object getValue() {
            return value;
        }

        /**
         * Inverse of toLocalTime. In a zone at UTC+2 with no DST, local Monday 01:00 (3,600,000)
         * becomes -3,600,000, and normalizeOverflow turns that into Sunday 23:00 (82,800,000).
         */
        void toUtcTime() {

            TimeZone timezone = Calendar.getInstance().getTimeZone();
            boolean daylightSavings = timezone.inDaylightTime(new Date());

            int adjustmentMillis = 0;
            adjustmentMillis += timezone.getRawOffset();
            adjustmentMillis += daylightSavings ? timezone.getDSTSavings() : 0;
            this.timeMillis -= adjustmentMillis;
            normalizeOverflow();
        }

        void setDay(Day day, boolean isSet) {

            if (isSet) {
                days |= day.getBit();
            }
            else {
                days &= ~day.getBit();
            }
        }

        void setDayMask(int mask) {
            this.days = mask;
        }

        void setTimeMillis(long timeMillis) {
            this.timeMillis = timeMillis;
        }
    }

    /**
     * One time of day and day mask holding any number of attribute values; this is the unit the
     * app edits, while each attribute becomes a separate ScheduleEntry on the wire. equals,
     * hashCode and compareTo use only time and day mask, so two schedules with different
     * attributes at the same time and days count as the same slot and get merged.
     */
    public static
    class Schedule implements Comparable<Schedule>, Cloneable {

        int dayMask = 0;
        private long timeMillis = 0;
        private HashMap<ScheduleAttribute, Object> attributes = new HashMap<>();

        public Schedule() { }

        /**
         * Same formatting as ScheduleEntry.formatTime, but the formatters are local to the call.
         */
        public String formatTime(boolean includeSeconds, boolean force24) {

            boolean is24Hour = AppUtils.is24HourFormat();
            if (force24) {
                is24Hour = true;
            }

            SimpleDateFormat timeFormat = new SimpleDateFormat(is24Hour ? "HH:mm" : "h:mm a");
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            SimpleDateFormat timeFormatSeconds = new SimpleDateFormat(is24Hour ? "HH:mm:ss" : "h:mm:ss a");
            timeFormatSeconds.setTimeZone(TimeZone.getTimeZone("GMT"));

            SimpleDateFormat formatter = includeSeconds ? timeFormatSeconds : timeFormat;

            return formatter.format(new Date(getTimeMillis()));
        }

        /**
         * Sorts by time of day, then by the difference of day masks; e.g. two 08:00 schedules with
         * masks 31 and 96 put 31 first. Masks fit in 7 bits, so the subtraction stays small.
         */
        public int compareTo(@NonNull Schedule otherKey) {
            long result = timeMillis - otherKey.timeMillis;
            if (result != 0) {
                return result < 0 ? -1 : 1;
            }

            return dayMask - otherKey.dayMask;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof Schedule)) {
                return false;
            }

            Schedule other = (Schedule)obj;
            return timeMillis == other.timeMillis && dayMask == other.dayMask;
        }


        /**
         * Also reads Integer values as booleans, with 0 as false and anything else as true; any
         * other stored type, or a missing attribute, gives null.
         */
        public Boolean getBoolean(ScheduleAttribute type) {
            Object rawValue = getAttribute(type);
            if (rawValue instanceof Boolean) return (Boolean)rawValue;
            else if (rawValue instanceof Integer) return (Integer)rawValue == 0 ? Boolean.FALSE : Boolean.TRUE;
            else return null;
        }

        /**
         * Depends only on the time, truncated to whole seconds, and the day mask, so equal
         * schedules, which share both fields, hash alike.
         */
        @Override
        public int hashCode() {
            int hash = 17;

            // cut the milliseconds off the timestamp
            long timeSegment = timeMillis / 1000;
            hash = hash * 31 + (int)timeSegment;
            hash = hash * 31 + dayMask;

            return hash;
        }

        /**
         * Shallow copy of the map: callers can add or remove keys without touching this schedule,
         * while the values themselves are shared.
         */
        Map<ScheduleAttribute,Object> copyAttributes() { return (Map<ScheduleAttribute, Object>) attributes.clone(); }

        public int attributeCount() { return attributes.size(); }

        public boolean hasDay(Day day) {

            return (dayMask & day.getBit()) != 0;
        }

        public int getDayMask() { return dayMask; }

        /**
         * Returns, in declaration order, the schedule's attributes that do not appear in
         * device.getSupportedModes(), after dropping Switch when Brightness is also set.
         * Attributes that do appear are collected in liveSet and only steer the Nightlight
         * handling. E.g. {Brightness, Switch, Nightlight} on an apex device whose modes contain
         * Brightness: Switch is dropped, Brightness moves to liveSet, Nightlight remains alone,
         * and the result is empty.
         */
        public List<ScheduleAttribute> getApplicableAttributes(AbstractDevice device, boolean isApex) {
            Map<ScheduleAttribute,Object> allAttributes = copyAttributes();

            // with brightness present, the plain switch attribute is dropped
            if (allAttributes.containsKey(ScheduleAttribute.Brightness) &&
                    allAttributes.containsKey(ScheduleAttribute.Switch))
                allAttributes.remove(ScheduleAttribute.Switch);

            Set<ScheduleAttribute> importedSet = new HashSet<>(allAttributes.keySet());
            ScheduleAttribute[] live = device.getSupportedModes();

            Set<ScheduleAttribute> liveSet = new HashSet<>();
            Iterator<ScheduleAttribute> importedIter = importedSet.iterator();
            while (importedIter.hasNext()) {
                ScheduleAttribute attribute = importedIter.next();
                for (ScheduleAttribute test: live) {
                    if (test == attribute) {
                        importedIter.remove();
                        liveSet.add(attribute);
                        break;
                    }
                }
            }

            // On apex devices with Nightlight among the remaining attributes: if some attributes
            // matched and Nightlight is the only one left, nothing is returned; otherwise
            // Nightlight is removed when the lowest-ordinal matched attribute comes before every
            // remaining one. If nothing matched, a lone Nightlight is dropped when the device does
            // not support nightlight.
            if (isApex && importedSet.contains(ScheduleAttribute.Nightlight)) {
                if (!liveSet.isEmpty()) {
                    if (importedSet.size() == 1) return new ArrayList<>();

                    // Ordinals follow declaration order, from Switch 0 up to TargetTemperature 6;
                    // e.g. matched {Switch} against remaining {Brightness, Nightlight} compares 0
                    // < 2, so Nightlight is dropped.
                    int importedMin = Integer.MAX_VALUE;
                    for (ScheduleAttribute attribute : importedSet)
                        importedMin = Math.min(importedMin, attribute.ordinal());
                    int liveMin = Integer.MAX_VALUE;
                    for (ScheduleAttribute attribute : liveSet)
                        liveMin = Math.min(liveMin, attribute.ordinal());

                    if (liveMin < importedMin) {
                        importedSet.remove(ScheduleAttribute.Nightlight);
                    }
                } else if (importedSet.size() == 1 && !device.supportsNightlight()) {
                    return new ArrayList<>();
                }
            }

            List<ScheduleAttribute> result = new ArrayList<>();
            for (ScheduleAttribute attribute : ScheduleAttribute.values()) {
                if (importedSet.contains(attribute)) {
                    result.add(attribute);
                }
            }

            return result;
        }

        public Float getFloat(ScheduleAttribute type) {
            return (Float) getAttribute(type);
        }

        public Integer getInteger(ScheduleAttribute type) {
            return (Integer) getAttribute(type);
        }

        public long getTimeMillis() {

            return timeMillis;
        }

        /**
         * Hour of the day from the millisecond offset, e.g. 27,015,000 gives 7; getMinute takes
         * the remainder within the hour, 1,815,000, which gives 30.
         */
        public long getHour() { return (timeMillis % DateUtils.DAY_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS; }

        public long getMinute() {return (timeMillis % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS; }

        public Object getAttribute(ScheduleAttribute type) {
            return attributes.get(type);
        }

        /**
         * Copies the other schedule's attributes onto this one only when both share time and day
         * mask. An attribute present in both takes the incoming value, and attributes only this
         * one has are kept.
         */
        void mergeFrom(Schedule schedule) {
            if (!this.equals(schedule)) return;

            for (ScheduleAttribute attribute : schedule.attributes.keySet()) {
                this.attributes.put(attribute, schedule.attributes.get(attribute));
            }
        }

        public void removeAttribute(ScheduleAttribute type) { attributes.remove(type); }

        public void setDayMask(int mask) { this.dayMask = mask; }

        /**
         * Stores the time as milliseconds after midnight, e.g. 19 h, 5 min, 0 s gives 68,700,000.
         */
        public void setTime(long inHours, long inMinutes, long inSeconds) {
            timeMillis = 1000 * (inHours * 60 * 60 + inMinutes * 60 + inSeconds);
        }

        /**
         * Converts a 12-hour clock reading. Any hour of 12 or more is first reset to 0, so 12 AM
         * becomes 0, 12 PM becomes 12 and 7 PM becomes 19.
         */
        public void setTime12Hour(long inHours, long inMinutes, long inSeconds, boolean isPm) {
            if (inHours >= 12) {
                inHours = 0;
            }
            if (isPm) {
                inHours += 12;
            }
            setTime(inHours, inMinutes, inSeconds);
        }

        public void setAttribute(ScheduleAttribute type, Object value) {
            attributes.put(type, value);
        }

        /**
         * Flattens this schedule into one ScheduleEntry per attribute, all sharing its time and
         * mask, and returns how many were added. Each value passes through ScheduleEntry.setValue,
         * so a value that is not a Float, Boolean or Integer throws here. The entries are new
         * objects, so the later UTC shift in the writers leaves this schedule's time as it is.
         */
        int appendEntries(List<ScheduleEntry> entries) {
            for (ScheduleAttribute type : attributes.keySet()) {
                ScheduleEntry entry = new ScheduleEntry();
                entry.setTimeMillis(timeMillis);
                entry.setDayMask(dayMask);
                entry.setType(type);
                entry.setValue(attributes.get(type));
                entries.add(entry);
            }

            return attributes.keySet().size();
        }

        /**
         * Starts a schedule from one parsed record; mergeEntries then merges further records with
         * the same time and mask into it.
         */
        Schedule(@NonNull ScheduleEntry entry) {

            dayMask = entry.getDayMask();
            timeMillis = entry.getTimeMillis();
            attributes.put(entry.getType(), entry.getValue());
        }

        /**
         * Copies time and mask plus a shallow clone of the attribute map, so adding or removing
         * attributes on the copy does not affect the original; copySchedules and removeEntry rely
         * on this.
         */
        public Schedule(@NonNull Schedule other) {
            dayMask = other.dayMask;
            timeMillis = other.timeMillis;
            attributes = (HashMap<ScheduleAttribute, Object>) other.attributes.clone();
        }
    }

    /**
     * A schedule placed on one particular day, with the span of that day it governs: from
     * windowStart up to windowEnd, in milliseconds after midnight. As an inner class, each
     * instance is tied to the ScheduleManager that created it.
     */
    public
    class WindowedEntry implements Comparable<WindowedEntry> {
        private final Day day;
        private final Schedule schedule;
        long windowStart;
        long windowEnd;

        WindowedEntry(Schedule schedule, Day day) {
            this.schedule = schedule;
            this.day = day;
        }

        /**
         * Orders by day, Monday first, then by time, which is the order in which groupByDay walks
         * the week.
         */
        public
        int compareTo(@NonNull WindowedEntry other) {
            int day = this.day.ordinal();
            int otherDay = other.day.ordinal();

            if (day < otherDay) return -1;
            if (day > otherDay) return 1;

            long time = this.schedule.getTimeMillis();
            long otherTime = other.schedule.getTimeMillis();

            if (time < otherTime) return -1;
            if (time > otherTime) return 1;

            return 0;
        }

        Day getDay() {
            return day;
        }

        public long getWindowEnd() {
            return windowEnd;
        }

        public long getWindowStart() {
            return windowStart;
        }

        public Schedule getSchedule() {
            return schedule;
        }
    }

    /**
     * Builds one list per day of the entries in effect on that day. Each schedule is expanded into
     * one WindowedEntry per day in its mask, and the whole set is sorted by day and time. For each
     * day, the latest entry from an earlier day is carried in at the start unless the day's first
     * entry is at midnight; for Monday, or when no earlier day has entries, that is the last entry
     * of the week.
     */
    private Map<Day, List<WindowedEntry>> groupByDay() {
        List<WindowedEntry> windowedEntries = new ArrayList<>();
        for (Schedule schedule : schedules) {
            for (Day day : Day.values()) {
                if (schedule.hasDay(day)) windowedEntries.add(new WindowedEntry(schedule, day));
            }
        }

        Collections.sort(windowedEntries);

        Map<Day, List<WindowedEntry>> result = new HashMap<>();
        for (Day day : Day.values()) result.put(day, new ArrayList<>());

        // With no schedules at all, each day keeps an empty list and no windows are computed.
        if (windowedEntries.size() < 1) return result;

        WindowedEntry prevEntry = windowedEntries.get(windowedEntries.size() - 1);  // the last entry of the week carries over into the first day
        for (Day day : Day.values()) {
            List<WindowedEntry> prevList = result.get(day);
            for (WindowedEntry entry : windowedEntries) {
                // Entries of earlier days each overwrite prevEntry, so it ends up as the last
                // entry before this day; when no earlier day has any entries, it keeps the week's
                // last entry.
                if (entry.getDay().ordinal() < day.ordinal()) prevEntry = entry;
                else if (entry.getDay().ordinal() == day.ordinal()) {
                    // the latest earlier entry leaks into the day ahead of its first entry
                    if (prevList.size() < 1) {
                        // unless the day's first entry already starts at midnight
                        if (entry.getSchedule().getTimeMillis() != 0) prevList.add(new WindowedEntry(prevEntry.getSchedule(), day));
                    }
                    prevList.add(entry);
                }
                else {
                    // The list is sorted by day, so the first entry of a later day ends the scan.
                    break;
                }
            }
            // A day with no entries of its own is covered entirely by the carried entry.
            if (prevList.size() < 1) {
                prevList.add(new WindowedEntry(prevEntry.getSchedule(), day));
            }
        }

        // populate the window starts and ends
        for (List<WindowedEntry> entries : result.values()) {
            int length = entries.size();
            for (int i = 0; i < length; i++) {
                WindowedEntry entry = entries.get(i);
                // Each window starts where the previous one ended and ends at the next entry's
                // time, with the last ending at 24 hours. E.g. Monday with a carried Sunday 22:00
                // entry and its own entries at 08:00 and 20:00 gets windows 0–8h, 8h–20h and
                // 20h–24h.
                entry.windowStart = i > 0 ? entries.get(i - 1).windowEnd : 0;
                entry.windowEnd = i < length - 1 ? entries.get(i + 1).getSchedule().timeMillis : TimeUnit.DAYS.toMillis(1);
            }
        }

        return result;
    }

    /**
     * Last known device state, kept apart from the working list for restoreBackup; only
     * refreshState and onCharacteristicChanged replace it.
     */
    private ArrayList<Schedule> backupSchedules = new ArrayList<>();
    /**
     * Working list that the edit methods change and writeSchedule sends; addOrMerge and
     * mergeEntries each add a schedule only when no equal one is already present.
     */
    private ArrayList<Schedule> schedules = new ArrayList<>();

    /**
     * Instance id of the schedule characteristic, set by refreshState and used for writes and for
     * the notification registration.
     */
    private long iid;

    public ScheduleManager(ProductDevice device) {
        super(device);
    }

    /**
     * Notification handler registered in refreshState. A value that parses replaces the working
     * list and raises SCHEDULE_UPDATED, while a failed parse keeps the list and raises nothing.
     * The backup is not touched.
     */
    private void onScheduleData(Object value) {
        List<ScheduleEntry> parsed = parseEntries(value);
        if (parsed == null) return;
        schedules = mergeEntries(parsed);
        notifyEvent(DeviceEvent.SCHEDULE_UPDATED);
    }

    /**
     * Groups records by Schedule equality (time and day mask) through the map, so 08:00 records on
     * the same days for Switch and Brightness end up as one schedule with both attributes. For a
     * repeated attribute, the later record's value wins. The result is ordered by
     * Schedule.compareTo.
     */
    private ArrayList<Schedule> mergeEntries(List<ScheduleEntry> entries) {
        Map<Schedule,Schedule> tempMap = new HashMap<>();
        for (ScheduleEntry entry : entries) {
            Schedule test = new Schedule(entry);
            Schedule apply = tempMap.get(test);
            if (apply == null) tempMap.put(test, test);
            else apply.mergeFrom(test);
        }
        ArrayList<Schedule> newData = new ArrayList<>(tempMap.values());
        Collections.sort(newData);
        return newData;
    }

    /**
     * With the MessagePack firmware feature the value is expected as byte[], otherwise as a
     * String. Any parse failure is printed and yields null, and callers then keep their current
     * list.
     */
    private List<ScheduleEntry> parseEntries(Object value) {
        if (device.hasFeature(ProductDevice.FirmwareFeature.MessagePackSchedule)) {
            byte[] data = (byte[]) value;

            try {

                return ScheduleEntry.fromMsgPack(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String data = (String) value;

            try {
                return ScheduleEntry.parseJsonList(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected
    void refreshState() {

        // The chain of lookups locates the schedule characteristic; if it is absent, the device is
        // disconnected instead of going on without an iid.
        GoIPCharacteristic schedule = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), BleUuids.SECONDARY_SERVICE_UUID).getCharacteristic(BleUuids.SECONDARY_CHARACTERISTIC_UUID);
        if (schedule == null) {
            device.disconnect();
            return;
        }
        this.iid = schedule.getIid();
        List<ScheduleEntry> parsed = parseEntries(schedule.getValue());
        // A failed parse keeps the current working list, and the backup is then copied from
        // whatever that list holds.
        if (parsed != null) schedules = mergeEntries(parsed);
        // The backup holds its own Schedule copies, so edits to the working list leave it as is.
        backupSchedules = copySchedules(schedules);
        // Registered last, after iid is set, so that notifications for this characteristic reach
        // onScheduleData.
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), iid, this::onScheduleData);
    }

    @Override
    public
    void onCharacteristicChanged(boolean success, ProductDevice.CharacteristicKey key, Object value) {
        // Refreshes only the backup from the new value and leaves the working list with any
        // unsaved edits; success and key are not consulted.
        List<ScheduleEntry> parsed = parseEntries(value);
        if (parsed != null) backupSchedules = mergeEntries(parsed);
    }

    /**
     * Adds the schedule when no existing one has the same time and day mask, and returns it.
     * Otherwise it merges the attributes into the existing schedule and returns that one, so
     * callers should keep the returned object. The analytics call happens only on the merge path.
     */
    public Schedule addOrMerge(Schedule schedule) {
        Schedule applyEntry = null;
        for (Schedule entry : schedules) {
            if (entry.equals(schedule)) {
                applyEntry = entry;
                break;
            }
        }
        if (applyEntry == null) {
            schedules.add(schedule);
            return schedule;
        }
        applyEntry.mergeFrom(schedule);

        AnalyticsLogger.logProductType(device);
        return applyEntry;
    }

    /**
     * Counts the entries writeSchedule would send, one per attribute across all schedules, and
     * reports too-many above 24; null means the list fits. E.g. nine schedules with three
     * attributes each make 27 and fail.
     */
    public ErrorCode checkEntryLimit() {
        List<ScheduleEntry> entries = new ArrayList<>();
        for (Schedule schedule : schedules) schedule.appendEntries(entries);
        if (entries.size() > 24) return ErrorCode.ScheduleWriteFail_TooManyEntries;

        return null;
    }

    /**
     * Empties only the working list; restoreBackup can bring back the backup.
     */
    public void clearSchedules() {
        schedules.clear();
    }

    /**
     * Copies each Schedule, so the restored list does not share Schedule objects with the backup.
     */
    public void restoreBackup() {
        schedules = copySchedules(backupSchedules);
    }

    private static ArrayList<Schedule> copySchedules(List<Schedule> source) {
        ArrayList<Schedule> copy = new ArrayList<>();
        for (Schedule schedule : source) copy.add(new Schedule(schedule));
        return copy;
    }

    public Schedule replace(Schedule oldEntry, Schedule newEntry) { return replaceFiltered(oldEntry, newEntry, null); }

    /**
     * Removes every schedule at oldEntry's time and mask, re-adding only the attributes named in
     * leaveAttributes, then adds or merges newEntry. It returns the schedule now holding newEntry,
     * or null when newEntry is null. E.g. replacing an 08:00 Switch+Fan schedule while leaving Fan
     * keeps an 08:00 Fan schedule, and a new 08:00 entry with the same days merges into it.
     */
    public Schedule replaceFiltered(Schedule oldEntry, Schedule newEntry, ScheduleAttribute[] leaveAttributes) {
        removeEntry(oldEntry, leaveAttributes);
        if (newEntry != null) return addOrMerge(newEntry);
        return null;
    }

    /**
     * Keeps, in working-list order, the schedules for which getApplicableAttributes returns at
     * least one attribute.
     */
    public List<Schedule> filterActive(AbstractDevice device, boolean isApex) {
        List<Schedule> filtered = new ArrayList<>();
        for (Schedule schedule : schedules) {
            if (schedule.getApplicableAttributes(device, isApex).size() > 0) filtered.add(schedule);
        }
        return filtered;
    }

    /*
    gets a list of 7 lists, one per day of the week; the first list is for Day.values()[(dayOffset - 2) mod 7]
    and the rest follow in week order, wrapping around
     */
    public List<List<WindowedEntry>> getDayGroups(int dayOffset) {
        // E.g. dayOffset 1 gives (0 + 1 - 2 + 7) % 7 = 6, so the list starts on Sunday, and
        // dayOffset 2 starts on Monday, matching Calendar's Sunday = 1 numbering. Adding
        // weekLength keeps the index non-negative for offsets from -5 upward.
        List<List<WindowedEntry>> results = new ArrayList<>();
        Map<Day, List<WindowedEntry>> groups = groupByDay();
        final int weekLength = Day.values().length;
        for(int i = 0; i < weekLength; i++) {
                results.add(groups.get(Day.values()[(i + dayOffset - 2 + weekLength) % weekLength]));
        }

        return results;
    }

    /**
     * True only when the device has a brightness component and also the brightness-scheduling
     * firmware feature.
     */
    public boolean supportsBrightness() {
        if (device.getComponent(BrightnessFeature.class) == null) return false;

        return device.hasFeature(ProductDevice.FirmwareFeature.BrightnessScheduling);
    }

    /**
     * True only when the device has a fan controller component and also the fan-speed-scheduling
     * firmware feature.
     */
    public boolean supportsFanSpeed() {
        if (device.getComponent(FanController.class) == null) return false;

        return device.hasFeature(ProductDevice.FirmwareFeature.FanSpeedScheduling);
    }

    /**
     * Removes every working schedule equal to the given one by time and day mask, whatever their
     * attributes; a null schedule does nothing. With leaveAttributes, a copy of the given schedule
     * keeping only those attributes is merged back afterwards, so those values survive. They are
     * taken from the passed schedule, not from the stored one.
     */
    public void removeEntry(@Nullable Schedule schedule, ScheduleAttribute[] leaveAttributes) {
        if (schedule == null)
            return;

        Schedule reduce = null;
        if (leaveAttributes != null) {
            reduce = new Schedule(schedule);

            // Iterates a copy of the keys because removeAttribute changes reduce's own map during
            // the loop.
            for (ScheduleAttribute attr: reduce.copyAttributes().keySet()) {
                boolean leave = false;
                for (int i = 0; i < leaveAttributes.length; i++) {
                    if (leaveAttributes[i] == attr) {
                        leave = true;
                        break;
                    }
                }

                if (!leave) reduce.removeAttribute(attr);
            }

            // If none of the listed attributes were present, nothing is re-added.
            if (reduce.attributeCount() < 1) reduce = null;
        }

        int removed = 0;
        Iterator it = schedules.iterator();
        while (it.hasNext()) {

            Schedule entry = (Schedule)it.next();
            if (entry.equals(schedule)) {

                ++removed;
                it.remove();
            }
        }

        if (reduce != null) {
            addOrMerge(reduce);
        }

        // Logs only when at least one schedule was actually removed.
        if (removed > 0) {

            AnalyticsLogger.logProductChanged(device);
        }
    }

    /**
     * Flattens the working list into fresh entries, so the UTC shift and sort done by the encoders
     * do not alter the schedules. It then writes them to the stored iid in the format the firmware
     * feature selects. The success and fail events are handed to the write call; an exception
     * while building or issuing the write, such as an unsupported attribute value, raises
     * SCHEDULE_WRITE_FAIL here instead.
     */
    public void writeSchedule() {
        ArrayList<ScheduleEntry> entries = new ArrayList<>();
        for (Schedule schedule: schedules) {
            schedule.appendEntries(entries);
        }

        try {
            if (device.hasFeature(ProductDevice.FirmwareFeature.MessagePackSchedule))
                device.writeValueWithEnums(this, device.getGoIPDevice().getAid(), iid, ScheduleEntry.toMsgPackBytes(entries), DeviceEvent.SCHEDULE_WRITE_SUCCESS, DeviceEvent.SCHEDULE_WRITE_FAIL);
            else
                device.writeValueWithEnums(this, device.getGoIPDevice().getAid(), iid, ScheduleEntry.toJsonString(entries), DeviceEvent.SCHEDULE_WRITE_SUCCESS, DeviceEvent.SCHEDULE_WRITE_FAIL);
        } catch (Exception e) {
            notifyEvent(DeviceEvent.SCHEDULE_WRITE_FAIL);
        }
    }
}
