/*
 * Keeps the user's ordered list of quick colors in memory and persists it as a string set in
 * preferences. Each stored entry is the list index, a colon and NamedColor.toString(). load puts
 * entries back by that index and falls back to thirteen built-in colors when nothing usable is
 * stored. add, remove and save write the whole list back, but changes made through the list
 * returned by getColors are stored only when save is called.
 */
package com.miraro.connected.device;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class QuickColorStore {

    private static QuickColorStore instance;

    /**
     * List order matters because each position is encoded into its saved entry.
     */
    private final ArrayList<NamedColor> colors = new ArrayList<>();

    private QuickColorStore() {
        load();
    }

    public static QuickColorStore getInstance() {
        if (instance == null) {
            instance = new QuickColorStore();
        }
        return instance;
    }

    private void load() {
        try {
            Set<String> rawColorList = PreferenceStore.getStringSet("QUICK_COLORS", "QUICK_COLORS_LIST");
            // The set has no order, so slots are filled with null first and each entry goes to its
            // stored index. A parse error or out-of-range index ends loading silently: entries
            // already placed stay and unfilled slots are dropped afterwards.
            for (int i = 0; i < rawColorList.size(); i++) {
                this.colors.add(null);
            }
            for (String rawEntry : rawColorList) {
                // Limit 2 splits off only the index, e.g. "3:120:0.5:0.8:Lamp" gives index 3, and
                // NamedColor parses the rest.
                String[] parts = rawEntry.split(":", 2);
                int index = Integer.valueOf(parts[0]);
                NamedColor namedColor = new NamedColor(parts[1]);
                this.colors.set(index, namedColor);
            }
        } catch (Exception e) {
        }
        // Slots that were never filled are dropped here, so the list has no gaps and the next save
        // renumbers the entries from 0.
        this.colors.removeAll(Collections.singleton(null));
        if (this.colors.size() == 0) {
            loadDefaults();
        }
    }

    private void loadDefaults() {
        int[][] arr = {new int[]{R.string.deep_red, R.color.deep_red}, new int[]{R.string.bright_orange, R.color.bright_orange}, new int[]{R.string.sunny_yellow, R.color.sunny_yellow}, new int[]{R.string.moss_green, R.color.moss_green}, new int[]{R.string.navy_blue, R.color.navy_blue}, new int[]{R.string.bright_purple, R.color.bright_purple}, new int[]{R.string.light_pink, R.color.light_pink}, new int[]{R.string.daylight, R.color.daylight}, new int[]{R.string.overcast, R.color.overcast}, new int[]{R.string.blue_sky, R.color.blue_sky}, new int[]{R.string.soft_white, R.color.soft_white}, new int[]{R.string.warm_white, R.color.warm_white}, new int[]{R.string.candle_flame, R.color.candle_flame}};
        // The count 13 matches the rows of arr. The defaults are saved right away, so the next
        // load reads them back from preferences.
        for (int i = 0; i < 13; i++) {
            NamedColor namedColor = new NamedColor(AppUtils.getAppString(arr[i][0]), AppUtils.getAppColor(arr[i][1]));
            this.colors.add(namedColor);
        }
        save();
    }

    public void add(NamedColor namedColor) {
        this.colors.add(namedColor);
        save();
    }

    public NamedColor createCustom(float[] hsv) {
        String appString = AppUtils.getAppString(R.string.custom);
        int length = appString.length();
        ArrayList<Integer> numbers = new ArrayList<>(this.colors.size());
        // Collects the numbers after the custom prefix from existing names. A null name, or a
        // suffix that is not an integer after trimming, ends in the catch and adds nothing.
        for (NamedColor namedColor : this.colors) {
            String name = namedColor.getName();
            if (name == null || name.startsWith(appString)) {
                try {
                    numbers.add(Integer.valueOf(name.substring(length).trim()));
                } catch (Exception e) {
                }
            }
        }
        Collections.sort(numbers);
        // Find the lowest number not yet used by a custom color name
        int i = 0;
        int previous = Integer.MAX_VALUE;
        int next = 1;
        // Walks the sorted numbers to find the smallest positive number not yet used, skipping
        // duplicates through previous. For [1, 1, 3], next becomes 2 on the first 1, the second 1
        // is skipped, and 3 is larger than 2, so the new name ends in 2.
        while (i < numbers.size()) {
            int num = numbers.get(i);
            if (num == previous) {
                i++;
                continue;
            }
            if (next < num) {
                break;
            }
            if (next == num) {
                next++;
            }
            i++;
            previous = num;
        }
        String customName = appString + " " + next;
        return new NamedColor(customName, hsv);
    }

    public ArrayList<NamedColor> getColors() {
        return this.colors;
    }

    public ArrayList<NamedColor> getColorsWithNew() {
        // A shallow copy: the NamedColor objects are shared, and the extra entry has a null name
        // and an all-zero HSV.
        ArrayList<NamedColor> copy = (ArrayList) this.colors.clone();
        copy.add(new NamedColor());
        return copy;
    }

    public void remove(NamedColor namedColor) {
        this.colors.remove(namedColor);
        save();
    }

    public void save() {
        TreeSet treeSet = new TreeSet();
        for (int i = 0; i < this.colors.size(); i++) {
            // A TreeSet orders strings as text, so "10:" sorts before "2:"; load relies on the
            // stored index rather than the set's order.
            treeSet.add(i + ":" + this.colors.get(i).toString());
        }
        PreferenceStore.putStringSet("QUICK_COLORS", "QUICK_COLORS_LIST", treeSet);
    }

    public int size() {
        return this.colors.size();
    }
}
