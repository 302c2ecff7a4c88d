package app.screen;

/**
 * Enumerates supported screen transitions.
 */
public enum Transition implements ScreenTransition {
    SLIDE_FORWARD,

    SLIDE_BACKWARD,

    SLIDE_UP,

    SLIDE_DOWN,

    OVERLAP_FORWARD,

    /**
     * BaseScreen uses this as the default back-press animation.
     */
    OVERLAP_BACKWARD,

    /**
     * No animation.
     */
    NONE,

}
