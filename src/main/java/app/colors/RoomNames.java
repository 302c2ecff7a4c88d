/*
 * Keeps room-name suggestions from a string-array resource and narrows them as text is typed,
 * moving names between a visible list and a hidden one and reporting the positions that changed.
 */
package app.colors;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RoomNames {

    private final ArrayList<String> suggestions = new ArrayList<String>(Arrays.asList(AppUtils.getStringArray(R.array.room_name_suggestions)));
    private final ArrayList<String> hiddenSuggestions = new ArrayList<String>();

    /**
     * Hides each visible name that does not strictly extend the prefix case-insensitively, so an
     * exact match is hidden too. Walking from the end gives positions from high to low, and
     * removing them in that order keeps pending positions valid. Example: [Bedroom, Den] with "b"
     * hides Den and returns [1].
     */
    public ArrayList<Integer> hideNonMatching(String prefix) {
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        for (int index = this.suggestions.size() - 1; index >= 0; index--) {
            String roomName = this.suggestions.get(index);
            if (!(roomName.toLowerCase().startsWith(prefix.toLowerCase()) && !roomName.toLowerCase().equals(prefix.toLowerCase()))) {
                toRemove.add(this.suggestions.indexOf(roomName));   
                this.hiddenSuggestions.add(roomName);
            }
        }
        for (Integer i: toRemove) {
            this.suggestions.remove(i.intValue());
        }
        return toRemove;
    }

    public String getRoomName(int index) {
        return this.suggestions.get(index);
    }
    
    public int size() {
        return this.suggestions.size();
    }

    /**
     * Brings back hidden names that strictly extend the prefix, re-sorting with case-sensitive
     * String order after each one; each returned index is that name's position right after its own
     * insertion.
     */
    public ArrayList<Integer> restoreMatching(String prefix) {
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        for (int index = this.hiddenSuggestions.size() - 1; index >= 0; index--) {
            String roomName = this.hiddenSuggestions.get(index);
            if (roomName.toLowerCase().startsWith(prefix.toLowerCase()) && !roomName.toLowerCase().equals(prefix.toLowerCase())) {
                this.hiddenSuggestions.remove(roomName);
                this.suggestions.add(roomName);
                Collections.sort(this.suggestions);
                toRemove.add(this.suggestions.indexOf(roomName));   
            }
        }
        return toRemove;
    }
}
