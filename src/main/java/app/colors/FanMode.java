/*
 * A two-state fan mode: fromInt maps 0 to Auto and any other integer to On, and toString returns
 * the localized label.
 */
package app.colors;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public enum FanMode
{
	Auto, On;
	public static FanMode fromInt(int i)
	{
		return i == 0 ? Auto : On;
	}

	@Override
	public String toString()
	{
		switch (this)
		{
			case Auto:
				return AppUtils.getAppString(R.string.auto);
		}
		return AppUtils.getAppString(R.string.on);
	}
}
