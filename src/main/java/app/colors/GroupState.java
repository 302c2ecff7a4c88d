/*
 * Turns an integer code into a state: 0 is ALL_ON, 1 is ALL_OFF, and any other value is MIXED.
 */
package app.colors;

public enum GroupState {
    ALL_ON, ALL_OFF, MIXED;

    public static GroupState fromCode(int code) {
        switch (code) {
            case 0: return GroupState.ALL_ON;
            case 1: return GroupState.ALL_OFF;
            default: return GroupState.MIXED;
        }
    }
}
