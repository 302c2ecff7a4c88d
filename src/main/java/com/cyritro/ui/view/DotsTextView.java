/*
 * Shows text followed by three dots that hop up and back one after another in an endless loop.
 * animateText appends the dots, wraps each one in a JumpingSpan and builds one animator per span
 * inside a shared AnimatorSet. Each animator moves its span's vertical offset along a sine pulse.
 * The set's end listener restarts the set while the animating flag is true. stopAnimation clears
 * that flag before ending the set, so the end callback sees it and does not restart.
 */
package com.cyritro.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;

import com.cyritro.ui.focusable.FocusableTextView;

import java.lang.ref.WeakReference;

public class DotsTextView extends FocusableTextView {

    /**
     * Bound to the main looper so restart posts run on the UI thread; its queue is cleared on stop
     * and on detach.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Length of one hop in milliseconds. It also spaces the dots: the second starts 1000 / 6 = 166
     * ms after the first and the third 2000 / 6 = 333 ms after it.
     */
    private int animationDuration = 1000;

    private boolean animating = true;

    /**
     * Reused by every animateText call, so only one listener is kept on it at a time.
     */
    private AnimatorSet animatorSet = new AnimatorSet();

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDots();
    }

    private ObjectAnimator createJumpAnimator(JumpingSpan jumpingSpan, long delay) {
        ObjectAnimator objectAnimator = ObjectAnimator
                .ofFloat(jumpingSpan, "translationY", 0f, -getTextSize() / 5);
        objectAnimator.setEvaluator(new SineEvaluator());
        objectAnimator.setDuration(animationDuration);
        objectAnimator.setStartDelay(delay);
        return objectAnimator;
    }

    private void initDots() {
        animateText(this.getText().toString(), true);
    }

    public void animateText(String baseString, boolean append)
    {
        if (append)
        {
            final JumpingSpan jumpingSpan1 = new JumpingSpan();
            final JumpingSpan jumpingSpan2 = new JumpingSpan();
            final JumpingSpan jumpingSpan3 = new JumpingSpan();

            SpannableString txt = new SpannableString(baseString + "...");

            // length includes the appended dots, so the last three characters are the dots and each
            // span covers exactly one of them.
            int length = txt.length();

            // Each span covers exactly one dot; for "Wait..." the length is 7, so the spans cover
            // indices 4, 5 and 6.
            txt.setSpan(jumpingSpan1, length - 3, length - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt.setSpan(jumpingSpan2, length - 2, length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt.setSpan(jumpingSpan3, length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(txt, BufferType.SPANNABLE);


            ObjectAnimator objectAnimator1 = createJumpAnimator(jumpingSpan1, 0);
            ObjectAnimator objectAnimator2 = createJumpAnimator(jumpingSpan2, animationDuration / 6);
            ObjectAnimator objectAnimator3 = createJumpAnimator(jumpingSpan3, animationDuration * 2 / 6);
            // Spans are not views and cannot redraw themselves, so the first dot's updates
            // invalidate the whole text view each frame.
            objectAnimator1.addUpdateListener(new InvalidateUpdateListener(this));


            animatorSet.playTogether(objectAnimator1, objectAnimator2, objectAnimator3);


            // Clears the listener left by an earlier call so restarts are not posted twice.
            animatorSet.removeAllListeners();
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animating) {
                        // restart the animation so the dots keep jumping
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The restart is posted rather than called inside onAnimationEnd,
                                // so it runs only after the end callback has returned.
                                animatorSet.start();
                            }
                        }, 0);
                    }
                    else{
                        // Reached after stopAnimation; it drops any restart already posted so the
                        // loop ends.
                        handler.removeCallbacksAndMessages(null);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // don't animate in the layout editor preview
            if (isInEditMode() || !append) {
                stopAnimation();
            }
            else {
                startAnimation();
            }
        }
        else
        {
            // Without dots the text is set plainly and any running loop is stopped.
            setText(baseString, BufferType.SPANNABLE);
            stopAnimation();
        }
    }

    public void startAnimation()
    {
        animating = true;
        animatorSet.start();
    }

    public void stopAnimation()
    {
        // Must be set before end(), because end() fires onAnimationEnd synchronously and that
        // callback reads this flag.
        animating = false;
        animatorSet.end();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
        // A restart posted just before detaching would otherwise start the set again on a view
        // that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    public class JumpingSpan extends ReplacementSpan {
        private float translationX = 0f;

        private float translationY = 0f;

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            // Only the drawing position is shifted. The dot's measured width is unchanged, so the
            // surrounding text does not reflow while it hops.
            canvas.drawText(text, start, end, x + translationX, y + translationY, paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fontMetricsInt) {
            return (int) paint.measureText(text, start, end);
        }

        /**
         * Called by ObjectAnimator through the "translationY" property name.
         */
        public void setTranslationY(float translationY) {
            this.translationY = translationY;
        }

        public void setTranslationX(float translationX) {
            this.translationX = translationX;
        }
    }

    public class SineEvaluator implements TypeEvaluator<Number> {
        @Override
        public Number evaluate(float fraction, Number startValue, Number endValue) {
            // Uses only the positive half of one sine cycle. At fraction 0.25 the result is the
            // full range (for example -10 px). From 0.5 to 1 the sine is negative and is clamped
            // to 0, so each dot rests for the second half of every hop. The result is the range
            // times the pulse, not an offset added to startValue.
            return Math.max(0, Math.sin(fraction * Math.PI * 2)) * (endValue.floatValue() - startValue
                    .floatValue());
        }
    }

    public class InvalidateUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        /**
         * A weak reference does not keep the view reachable, so a running animator does not hold
         * on to a view that has been discarded.
         */
        private final WeakReference<View> viewRef;

        public InvalidateUpdateListener(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            View view = viewRef.get();
            if (view == null) {
                return;
            }
            view.invalidate();
        }
    }

    /**
     * An overload for String arguments; it always appends the animated dots.
     */
    public void setText(String baseString) {
        this.animateText(baseString, true);
    }
}
