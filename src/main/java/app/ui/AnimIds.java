package app.ui;

import com.miraro.connected.R;

/**
 * Aliases of the generated R.anim values for screen transitions. none is a real, zero-length
 * animation, since a transition with one animated side still loads the other.
 */
public final class AnimIds {
    public static final int none                 = R.anim.none;
    public static final int fadeIn               = R.anim.fade_in;
    public static final int slideForwardEnter    = R.anim.slide_forward_enter;
    public static final int slideForwardExit     = R.anim.slide_forward_exit;
    public static final int slideBackwardEnter   = R.anim.slide_backward_enter;
    public static final int slideBackwardExit    = R.anim.slide_backward_exit;
    public static final int slideUpEnter         = R.anim.slide_up_enter;
    public static final int slideDownExit        = R.anim.slide_down_exit;
    public static final int overlapForwardEnter  = R.anim.overlap_in_from_right;
    public static final int overlapForwardExit   = R.anim.overlap_out_to_left;
    public static final int overlapBackwardEnter = R.anim.overlap_in_from_left;
    public static final int overlapBackwardExit  = R.anim.overlap_out_to_right;
}
