/*
 * Lists the kinds of home, room and product change that the program can signal as events.
 */
package app.events;

public enum HomeEvent {
    PHOTO_CHANGED,
    NAME_CHANGED,
    HOME_CREATED_OR_REMOVED,
    SELECTED_HOME_CHANGED,
    ADDRESS_CHANGED,
    ENERGY_RATES_CHANGED,
    ROOM_NAME_CHANGED,
    ROOM_DELETED,
    PRODUCT_ADDED_TO_ROOM,
    PRODUCTS_REORDERED_IN_ROOM,
    ROOMS_REORDERED_IN_HOUSE,
    GROUPS_NAME_CHANGED
}
