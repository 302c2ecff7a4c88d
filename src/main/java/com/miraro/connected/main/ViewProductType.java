/*
 * Draws a category icon with an outline and tints both by group state (all on, all off or mixed),
 * either directly or through a 300 ms color animation. productCategory, productState and
 * previousProductState feed refreshState, which the state setters call; previousProductState
 * supplies the colors the animation starts from. A Fan that is all on spins through a handler loop
 * that nudges the image rotation, while startFanRotation applies a separate RotateAnimation to the
 * whole view. XML attributes set the initial category, state, image variant, angle, tints and
 * accessibility wording.
 */
package com.miraro.connected.main;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.util.MathUtils;

import app.ui.attrs.StyleableIds;
import app.colors.DeviceCategory;
import app.colors.FanSpeed;
import app.colors.GroupState;

import com.cyritro.ui.focusable.FocusableRelativeLayout;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class ViewProductType extends FocusableRelativeLayout
{
	private DeviceCategory productCategory = DeviceCategory.Light;
	private GroupState productState = GroupState.ALL_ON;
	/**
	 * The starting point of a tint animation; changeProductState and setOnAnimated copy the
	 * current state here before overwriting it.
	 */
	private GroupState previousProductState = GroupState.ALL_ON;
	/**
	 * Matters only for the Other category, where it picks the outlet images and makes
	 * isSwitchStyle false.
	 */
	private boolean useAlternateImage = false;
	/**
	 * Degrees applied to both images; the rotation loop adds 3 per tick without wrapping.
	 */
	private int rotationAngle = 0;

	/**
	 * 0 selects singular words in the accessibility text; any other value selects the plural or
	 * all-on and all-off forms.
	 */
	private int contentDescriptionType = 0;
	/**
	 * Keeps startRotation from posting a second loop while one is active; only stopRotation resets
	 * it.
	 */
	private boolean rotating = false;
	/**
	 * True while the tint AnimatorSet runs; refreshState then animates again even if the state did
	 * not change.
	 */
	private boolean animating = false;
	/**
	 * Each state has an icon tint and an outline tint; the setters only store them, and
	 * refreshState applies them.
	 */
	private int allOnIconTint;
	private int allOffIconTint;
	private int mixedIconTint;
	private int allOnOutlineTint;
	private int allOffOutlineTint;
	private int mixedOutlineTint;

	/**
	 * Bound to the looper of the constructing thread; it runs the rotation loop, and stopRotation
	 * clears it.
	 */
	private final Handler handler = new Handler(Looper.myLooper());

	@SuppressWarnings("SameParameterValue")
	public ViewProductType(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(attrs);
	}

	/* View */

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Restarts the spin when the view is attached again, because detaching stops it.
		if (productCategory == DeviceCategory.Fan && productState == GroupState.ALL_ON)
		{
			startRotation();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Stops the loop before detaching so no rotation ticks post while the view is off screen.
		stopRotation();
		super.onDetachedFromWindow();
	}

	private void initAttributes(@Nullable AttributeSet attributeSet)
	{
		// Inflation must come first, because the setters below look up iconImageView and
		// outlineImageView.
		inflate(getContext(), R.layout.view_product_type, this);

		if (attributeSet != null)
		{
			TypedArray attrArray = getContext().obtainStyledAttributes(attributeSet, StyleableIds.productType);
			setProductCategory(DeviceCategory.fromIndex(attrArray.getInt(13, 0)));
			// Assigning productState first means changeProductState copies the same value into
			// previousProductState, so the XML state starts with no pending color change; the next
			// line sets it again.
			productState = GroupState.fromCode(attrArray.getInt(14, 0));
			setProductState(productState);
			setPreviousProductState(GroupState.fromCode(attrArray.getInt(14, 0)));
			// Set after the category so setProductCategory reruns and swaps in the outlet images
			// when needed.
			setUseAlternateImage(attrArray.getBoolean(16, false));
			setInitialRotationAngle(attrArray.getInt(15, 0));
			setRotationAngle(attrArray.getInt(15, 0));
			setContentDescriptionType(attrArray.getInt(0, 0));

			// false only stores each tint; refreshState at the end applies them all together.
			setAllOnIconTint(attrArray.getColor(6, AppUtils.getColor(getContext(), R.color.white)), false);
			setAllOffIconTint(attrArray.getColor(4, AppUtils.getColor(getContext(), R.color.transparent)), false);
			setMixedIconTint(attrArray.getColor(2, AppUtils.getColor(getContext(), R.color.transparent)), false);
			setAllOnOutlineTint(attrArray.getColor(12, AppUtils.getColor(getContext(), R.color.white)), false);
			setAllOffOutlineTint(attrArray.getColor(10, AppUtils.getColor(getContext(), R.color.medium_darker_gray)), false);
			setMixedOutlineTint(attrArray.getColor(8, AppUtils.getColor(getContext(), R.color.medium_darker_gray)), false);

			attrArray.recycle();
		}

		// Runs even without attributes, in which case it uses the field defaults (Light, ALL_ON)
		// and tints that are still zero.
		refreshState(false);
	}

	/* Private */

	private void updateIconTint(@NonNull ValueAnimator animation)
	{
		// With the ArgbEvaluator set in refreshState, each frame's value is a packed ARGB color.
		int animatedValue = (int) animation.getAnimatedValue();
		setIconTint(animatedValue);
	}

	private void updateOutlineTint(@NonNull ValueAnimator animation)
	{
		int animatedValue = (int) animation.getAnimatedValue();
		setOutlineTint(animatedValue);
	}

	private void setMixedIconTint(int color, boolean animated)
	{
		mixedIconTint = color;
		if (animated)
		{
			setIconTint(color);
		}
	}

	private void setMixedOutlineTint(int color, boolean animated)
	{
		mixedOutlineTint = color;
		if (animated)
		{
			setOutlineTint(color);
		}
	}

	private void setContentDescriptionType(int type)
	{
		contentDescriptionType = type;
	}

	private void setIconTint(int color)
	{
		ImageView iconImageView = findViewById(R.id.iconImageView);
		// MULTIPLY scales the drawable by the color, so white leaves the image unchanged and a
		// fully transparent color hides it.
		iconImageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
	}

	private void setOutlineAlpha(float alpha)
	{
		ImageView outlineImageView = findViewById(R.id.outlineImageView);
		outlineImageView.setAlpha(alpha);
	}

	private void setOutlineTint(int color)
	{
		ImageView outlineImageView = findViewById(R.id.outlineImageView);
		outlineImageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
	}

	private void setPreviousProductState(GroupState previousProductState)
	{
		this.previousProductState = previousProductState;
	}

	private void setInitialRotationAngle(int angle)
	{
	}

	private void setRotationAngle(int angle)
	{
		rotationAngle = angle;

		ImageView fanImageView = findViewById(R.id.iconImageView);
		ImageView fanOutlineImageView = findViewById(R.id.outlineImageView);
		fanImageView.setRotation((float)angle);
		fanOutlineImageView.setRotation((float)angle);
	}

	private void setRotationSpeed(int speedInterval)
	{
		ImageView fanImageView = findViewById(R.id.iconImageView);
		ImageView fanOutlineImageView = findViewById(R.id.outlineImageView);
	}

	private void startRotation()
	{
		// The loop sets the angle and then adds 3 every 10 ms while a current fragment exists and
		// there is no back stack, which is 120 ticks or about 1.2 s per turn. With a back stack it
		// checks again every 600 ms without turning. With no current fragment it stops posting,
		// but rotating stays true.
		if (!rotating)
		{
			rotating = true;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!(NavigationController.getInstance().getCurrentFragment() == null))
					{
						if (!NavigationController.getInstance().hasBackStack())
						{
							setRotationAngle(rotationAngle);
							rotationAngle += 3;

							handler.postDelayed(this, 10);
						}
						else
						{
							handler.postDelayed(this, 600);
						}
					}
				}
			});
		}
	}

	private void stopRotation()
	{
		rotating = false;
		// Removing every callback and message on this handler ends the rotation loop.
		handler.removeCallbacksAndMessages(null);
	}

	private void refreshState(boolean animated)
	{
		// Fan spins and shows the icon only when all on. FanSwitch shows or hides the icon without
		// spinning and clears any startFanRotation animation. Every other category stops and
		// resets to 0°.
		if (productCategory == DeviceCategory.Fan)
		{
			if (productState == GroupState.ALL_ON)
			{
				startRotation();
				setIconAlpha(1.0f);
			}
			else
			{
				stopRotation();
				setIconAlpha(0.0f);
			}
		}
		else if (productCategory == DeviceCategory.FanSwitch)
		{
			if (productState == GroupState.ALL_ON)
			{
				setIconAlpha(1.0f);
			}
			else
			{
				clearAnimation();
				setIconAlpha(0.0f);
			}
		}
		else
		{
			stopRotation();
			setRotationAngle(0);
		}

		// Animates only when asked to and when the state changed or an earlier animation is still
		// running; otherwise the final tints are set at once.
		if (animated && (animating || productState != previousProductState))
		{
			int startIconTint = 0;
			int startOutlineTint = 0;
			switch (previousProductState)
			{
				case ALL_ON:
				{
					startIconTint = allOnIconTint;
					// In switch style, the all-on outline takes allOffIconTint instead of
					// allOnOutlineTint; the end switch and the direct branch below use the same
					// rule.
					startOutlineTint = isSwitchStyle() ? allOffIconTint : allOnOutlineTint;
					break;
				}
				case ALL_OFF:
				{
					startIconTint = allOffIconTint;
					startOutlineTint = allOffOutlineTint;;
					break;
				}
				case MIXED:
				{
					startIconTint = mixedIconTint;
					startOutlineTint = mixedOutlineTint;
					break;
				}
			}

			int endIconTint = 0;
			int endOutlineTint = 0;
			switch (productState)
			{
				case ALL_ON:
				{
					endIconTint = allOnIconTint;
					endOutlineTint = isSwitchStyle() ? allOffIconTint : allOnOutlineTint;
					break;
				}
				case ALL_OFF:
				{
					endIconTint = allOffIconTint;
					endOutlineTint = allOffOutlineTint;;
					break;
				}
				case MIXED:
				{
					endIconTint = mixedIconTint;
					endOutlineTint = mixedOutlineTint;
					break;
				}
			}

			ValueAnimator animatorIcon = new ValueAnimator();
			animatorIcon.setDuration(300);
			animatorIcon.setIntValues(startIconTint, endIconTint);
			// ArgbEvaluator interpolates each channel separately, so the ints blend as colors
			// instead of counting between two raw numbers.
			animatorIcon.setEvaluator(new ArgbEvaluator());
			animatorIcon.addUpdateListener(animation -> updateIconTint(animation));

			ValueAnimator animatorOutline = new ValueAnimator();
			animatorOutline.setDuration(300);
			animatorOutline.setIntValues(startOutlineTint, endOutlineTint);
			animatorOutline.setEvaluator(new ArgbEvaluator());
			animatorOutline.addUpdateListener(animation -> updateOutlineTint(animation));

			AnimatorSet animatorSet = new AnimatorSet();
			// Keeps the animating flag in step with the set; cancel clears it just as end does.
			animatorSet.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					animating = true;
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					animating = false;
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}
			});
			// Icon and outline each run for 300 ms at the same time.
			animatorSet.playTogether(animatorIcon, animatorOutline);
			animatorSet.start();
		}
		else
		{
			switch (productState)
			{
				case ALL_ON:
					setIconTint(allOnIconTint);
					setOutlineTint(isSwitchStyle() ? allOffIconTint : allOnOutlineTint);
					break;
				case ALL_OFF:
					setIconTint(allOffIconTint);
					setOutlineTint(allOffOutlineTint);
					break;
				case MIXED:
					setIconTint(mixedIconTint);
					setOutlineTint(mixedOutlineTint);
					break;
			}
		}
	}

	/* Public */

	public boolean isSwitchStyle()
	{
		// Only the Other category without the alternate image counts as switch style.
		return (productCategory == DeviceCategory.Other && !useAlternateImage);
	}

	public void setProductCategory(DeviceCategory productCategory)
	{
		this.productCategory = productCategory;

		ImageView iconImageView = findViewById(R.id.iconImageView);
		ImageView outlineImageView = findViewById(R.id.outlineImageView);

		// Brightness uses one drawable for both images; any category not listed keeps its current
		// images.
		switch (productCategory)
		{
			case Light:
			{
				iconImageView.setImageResource(R.drawable.icon_bulb);
				outlineImageView.setImageResource(R.drawable.icon_bulb_outline);
				break;
			}
			case NightLight:
			{
				iconImageView.setImageResource(R.drawable.icon_nightlight);
				outlineImageView.setImageResource(R.drawable.icon_nightlight_outline);
				break;
			}
			case Fan:
			case FanSwitch:
			{
				iconImageView.setImageResource(R.drawable.icon_fan);
				outlineImageView.setImageResource(R.drawable.icon_fan_outline);
				break;
			}
			case Other:
			{
				if (!useAlternateImage) {
					iconImageView.setImageResource(R.drawable.icon_switch);
					outlineImageView.setImageResource(R.drawable.icon_switch_outline);
				} else {
					iconImageView.setImageResource(R.drawable.icon_outlet);
					outlineImageView.setImageResource(R.drawable.icon_outlet_outline);
				}
				break;
			}
			case Brightness:
			{
				iconImageView.setImageResource(R.drawable.icon_schedule_brightness);
				outlineImageView.setImageResource(R.drawable.icon_schedule_brightness);
				break;
			}
		}
	}

	public void setProductState(GroupState productState)
	{
		changeProductState(productState, false);
	}

	public void setUseAlternateImage(boolean useAlternateImage) {
		// Reapplies the category so the image swap takes effect; tints are not refreshed here.
		this.useAlternateImage = useAlternateImage;
		setProductCategory(productCategory);
	}

	public void changeProductState(GroupState productState, boolean animated)
	{
		// Storing the old state lets the animation start from its colors: going from ALL_OFF to
		// ALL_ON fades allOffIconTint to allOnIconTint.
		previousProductState = this.productState;
		this.productState = productState;

		refreshState(animated);
	}

	public void startFanRotation(int speed)
	{
		// Speed is compared with the FanSpeed percentages: Low gives 2000 ms per turn, Medium 1000
		// and High 500. Speed 0 returns with no change, and any other value keeps an interval of
		// 0.
		if (speed == 0)
		{
			return;
		}

		// blowers
		int speedInterval = 0;
		if (speed == FanSpeed.Low.getPercent())
		{
			speedInterval = 2000;
		}
		else if (speed == FanSpeed.Medium.getPercent())
		{
			speedInterval = 1000;
		}
		else if (speed == FanSpeed.High.getPercent())
		{
			speedInterval = 500;
		}

		// Clears any earlier spin so the new animation replaces it instead of running alongside.
		clearAnimation();

		// Rotates the whole view about its center; the handler loop instead rotates only the two
		// image views.
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(speedInterval);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		startAnimation(rotate);
	}

	public void setBrightness(int value)
	{
		// Maps a 0–100 input onto an icon alpha between 0.1 and 1.0 through MathUtils.mapRange.
		double alpha = MathUtils.mapRange(value, 0, 100, 0.1, 1.0);
		setIconAlpha((float)alpha);
	}

	public void animateOutlineAlpha(float alpha, boolean animated)
	{
		// When animated is false, the outline alpha is left unchanged.
		if (animated)
		{
			setOutlineAlpha(alpha);
		}
	}

	public boolean getOn()
	{
		return productState == GroupState.ALL_ON;
	}

	public void setOnAnimated(boolean on, boolean animated)
	{
		// Only ALL_ON or ALL_OFF can result here; MIXED is reached only through
		// changeProductState.
		previousProductState = productState;
		if (on)
		{
			productState = GroupState.ALL_ON;
		}
		else
		{
			productState = GroupState.ALL_OFF;
		}

		refreshState(animated);
	}

	public void setOn(boolean on)
	{
		// Always animates the tint change.
		setOnAnimated(on, true);
	}

	/**
	 * Each of these setters stores the tint; when animated is true it also applies the color
	 * immediately, and the next refreshState overwrites it.
	 */
	public void setAllOnIconTint(int color, boolean animated)
	{
		allOnIconTint = color;
		if (animated) {
			setIconTint(color);
		}
	}

	public void setAllOffIconTint(int color, boolean animated)
	{
		allOffIconTint = color;
		if (animated)
		{
			setIconTint(color);
		}
	}

	public void setAllOnOutlineTint(int color, boolean animated)
	{
		allOnOutlineTint = color;
		if (animated)
		{
			setOutlineTint(color);
		}
	}

	public void setAllOffOutlineTint(int color, boolean animated)
	{
		allOffOutlineTint = color;
		if (animated)
		{
			setOutlineTint(color);
		}
	}

	public void setIconAlpha(float alpha)
	{
		ImageView iconImageView = findViewById(R.id.iconImageView);
		iconImageView.setAlpha(alpha);
	}

	/* AccessibilityEvent */

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event)
	{
		// Builds "description: state" from string resources; for example a Light that is all on,
		// with type 0, uses the light and on strings. MIXED always uses mixed and Other always
		// uses other; Brightness leaves the description empty, giving ": state".
		super.onInitializeAccessibilityEvent(event);

		String desc = "";
		String state = "";

		switch (productState)
		{
			case ALL_ON:
			{
				state = AppUtils.getAppString(contentDescriptionType == 0 ? R.string.on : R.string.all_on);
				break;
			}

			case ALL_OFF:
			{
				state = AppUtils.getAppString(contentDescriptionType == 0 ? R.string.off : R.string.all_off);
				break;
			}

			case MIXED:
			{
				state = AppUtils.getAppString(R.string.mixed);
				break;
			}
		}

		switch (productCategory)
		{
			case Light:
			{
				desc = AppUtils.getAppString(contentDescriptionType == 0 ? R.string.light : R.string.lights);
				break;
			}

			case NightLight:
			{
				desc = AppUtils.getAppString(contentDescriptionType == 0 ? R.string.night_light : R.string.night_lights);
				break;
			}

			case Fan:
			case FanSwitch:
			{
				desc = AppUtils.getAppString(contentDescriptionType == 0 ? R.string.fan : R.string.fans);
				break;
			}

			case Other:
			{
				desc = AppUtils.getAppString(R.string.other);
				break;
			}
		}

		event.getText().add(desc + ": " + state);
	}
}
