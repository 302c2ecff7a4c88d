/*
 * Draws a progress spinner: an inflated image spins while the view is attached, and calling start
 * replaces the spin with an arc that grows into a full circle. start stops the rotation and reads
 * the angle where the image stopped. The arc begins from that angle and sweeps from 10 to 360
 * degrees over 1600 ms while decelerating. Each sweep update stores the angle and invalidates the
 * view, so onDraw repaints the arc. When the sweep ends the finish listener is called once. Stroke
 * width and the arc bounds come from the size reported by onSizeChanged.
 */
package com.cyritro.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.ui.ColorIds;
import app.ui.DefaultAnimIds;
import app.ui.LayoutIds;
import app.ui.util.ViewUtils;

import com.cyritro.ui.focusable.FocusableRelativeLayout;

public class IDevProgressBar extends FocusableRelativeLayout
{
    public interface OnFinishListener
    {
        void onFinished();
    }


    private OnFinishListener finishListener;

    
    /**
     * Arc length in degrees, updated by the sweep animator and read by onDraw.
     */
    private float sweepAngle = 10;
    
    private float startAngle;

    
    /**
     * Stays empty (all zeros) until onSizeChanged supplies a real size.
     */
    private RectF arcRect;
    
    private ValueAnimator sweepAnimator;

    private ObjectAnimator rotationAnimator;
    
    private int height;
    
    private int size;


    public IDevProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }


    private Paint createPaint(int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Integer division: a 90 px wide view gets a 10 px stroke.
        paint.setStrokeWidth(size / 9);
        paint.setColor(ViewUtils.getColorCompat(getContext(), color));

        return paint;
    }


    private void updateArcRect()
    {
        arcRect = new RectF();
        // Insets the bounds by half the stroke so the rounded stroke stays inside the view; for a
        // width of 90 that is 5, giving a rect from 5 to 85.
        int padding = size / 9 / 2;
        arcRect.set(padding, padding, size - padding, height - padding);
    }


    private void startSweep()
    {
        float currentRotation = 0;

        // check if the rotation animator is still going
        if (rotationAnimator != null)
        {
            // Reads the last rotation the animator produced; start has already cancelled it, so
            // this is where the image stopped. A rotation of 250 gives a start angle of 150.
            currentRotation = ((float) rotationAnimator.getAnimatedValue()) - 100;
        }

        startAngle = currentRotation;

        sweepAnimator = ValueAnimator.ofFloat(10f, 360f);
        sweepAnimator.setDuration(1600);
        sweepAnimator.setInterpolator(new DecelerateInterpolator());
        sweepAnimator.start();

        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                sweepAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        sweepAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }


            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Removing the listener means a later end of this same animator cannot call the
                // finish listener again.
                animation.removeListener(this);

                if (finishListener != null)
                {
                    finishListener.onFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });

    }


    private void startRotation()
    {
        ImageView iv = findViewById(DefaultAnimIds.progressImage);
        // Starts from the image's current rotation so a restart continues without a jump. The
        // image then turns one full circle every 700 ms with no easing and no end.
        rotationAnimator = ObjectAnimator.ofFloat(iv, "rotation", iv.getRotation(), iv.getRotation() + 360);
        rotationAnimator.setDuration(700);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotationAnimator.start();
    }


    private void cancelRotation()
    {
        if (rotationAnimator != null)
        {
            rotationAnimator.cancel();
        }
    }


    public void initView()
    {
        // The inflated layout must contain the progressImage view; startRotation and onSizeChanged
        // look it up and use it without a null check.
        inflate(getContext(), LayoutIds.progressBar, this);

        updateArcRect();

        // enable on draw method
        setWillNotDraw(false);
    }


    public void start(final OnFinishListener listener)
    {
        // Stored before the sweep starts, because the sweep's end callback reads this field.
        finishListener = listener;
        cancelRotation();
        startSweep();

        invalidate();
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        startRotation();
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        cancelRotation();
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A fraction of 1 keeps the completed circle drawn after the sweep has finished. Before
        // start is first called, nothing is drawn.
        if (sweepAnimator != null && (sweepAnimator.isRunning() || sweepAnimator.getAnimatedFraction() == 1))
        {
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, createPaint(ColorIds.accent));
        }

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        size = w;
        height = h;

        // now make sure the imageview is the same size
        ImageView imageView = findViewById(DefaultAnimIds.progressImage);
        // Changes the existing layout params in place so the spinning image matches this view's
        // size.
        imageView.getLayoutParams().width = w;
        imageView.getLayoutParams().height = h;

        updateArcRect();

        invalidate();
    }

}
