package app.screen;

/**
 * Marker interface for screen transition types.
 */
public interface ScreenTransition {
}
