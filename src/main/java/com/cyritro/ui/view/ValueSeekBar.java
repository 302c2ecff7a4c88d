/*
 * Presents a seek bar whose integer progress, 0 to 100, stands for a float value between min and
 * max, set from XML attributes or from code. readAttributes loads the range, the initial value and
 * the thumb tint. It then installs a single internal OnSeekBarChangeListener that forwards events
 * to a ValueChangeListener; the standard setter is disabled so nothing can replace it. D-pad left
 * and right presses are turned into the same start, change and stop tracking calls that a touch
 * drag produces.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import app.ui.ColorRes;
import app.ui.StyleableRes;
import app.ui.util.MathUtils;
import app.ui.util.ViewUtils;

import com.cyritro.ui.focusable.FocusableSeekBar;

public class ValueSeekBar extends FocusableSeekBar {

  private float max;
  private float min;
  private float value;
  private int color;
  private boolean tracking = false;
  private ValueChangeListener changeListener;

  private void readAttributes(AttributeSet attrs) {
    if (attrs != null) {
      final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableRes.valueSeekBar);

      min = typedArray.getFloat(StyleableRes.valueSeekBarMin, 0.0f);
      max = typedArray.getFloat(StyleableRes.valueSeekBarMax, 100.0f);
      value = typedArray.getFloat(StyleableRes.valueSeekBarValue, 0.0f);
      color = typedArray.getColor(StyleableRes.valueSeekBarColor, ViewUtils.getColorCompat(getContext(), ColorRes.pool));

      typedArray.recycle();

      this.getThumb().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    // Runs after min and max are read, because the progress is scaled from them; without
    // attributes all three fields are still 0 here.
    setValue(value);

    // Goes through super because this class's override of the standard setter throws.
    super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int progressRaw, boolean fromUser) {
        if (changeListener != null) {
          // Both callbacks get the value recomputed from progress; the int version is rounded, so
          // 12.5 is reported as 13.
          changeListener.onProgressChanged2(Math.round(getValue()), fromUser);
          changeListener.onValueChanged(getValue(), fromUser);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (changeListener != null) {
          changeListener.onStartTracking();
          tracking = true;
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (changeListener != null) {
          changeListener.onStopTracking();
          tracking = false;
        }
      }
    });
  }

  /**
   * Derived from the current progress, not the value field, so it follows user drags and can only
   * take the values that integer progress from 0 to 100 can stand for.
   */
  public float getValue() {
    return MathUtils.scaleToFloat(getProgress(), 0.0, 100.0, min, max);
  }

  public void clearChangeListener() {
    this.changeListener = null;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    clearChangeListener();
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // A key down while not tracking only starts tracking, each further down such as a key repeat
    // reports a user change, and key up stops tracking; the event still goes to super afterwards.
    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      switch (event.getAction()) {
        case KeyEvent.ACTION_UP:
          if (changeListener != null) {
            changeListener.onStopTracking();
            tracking = false;
          }
          break;
        case KeyEvent.ACTION_DOWN:
          if (!tracking) {
            if (changeListener != null) {
              changeListener.onStartTracking();
              tracking = true;
            }
          } else {
            if (changeListener != null) {
              changeListener.onProgressChanged2(Math.round(getValue()), true);
              changeListener.onValueChanged(getValue(), true);
            }
          }
          break;
        default:
          break;
      }
    }

    return super.onKeyPreIme(keyCode, event);
  }

  /**
   * Changing the range leaves progress unchanged, so getValue shifts with it; call setValue
   * afterwards to keep the same value.
   */
  public void setMax(float max) {
    this.max = max;
  }

  public void setMin(float min) {
    this.min = min;
  }

  @Override
  public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
    throw new RuntimeException("This method has been disabled. Use custom version of setOnSeekBarChangeListener() instead.");
  }

  public void setOnSeekBarChangeListener(ValueChangeListener listener) {
    this.changeListener = listener;
  }

  public void setValue(float value) {
    this.value = value;
    setProgress(MathUtils.scaleToInt(value, min, max, 0.0, 100.0));
  }

  public ValueSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
  }

  public static class ValueChangeListener {

    public void onProgressChanged2(int value, boolean fromUser) {
    }

    public void onStartTracking() {
    }

    public void onStopTracking() {
    }

    public void onValueChanged(float value, boolean fromUser) {
    }

  }

}
