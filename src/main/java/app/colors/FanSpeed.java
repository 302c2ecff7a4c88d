/*
 * Three fan speeds, each carrying a level from 1 to 3, a percentage and a weight, with localized
 * labels. getLabel and toString differ only for Medium: getLabel uses R.string.medium and toString
 * uses R.string.med.
 */
package app.colors;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public enum FanSpeed
{
    /**
     * The arguments are level, percent and weight in that order, so Medium(2, 66, 3) has level 2,
     * percent 66 and weight 3.
     */
    Low(1, 33, 1), Medium(2, 66, 3), High(3, 100, 5);

    private final int percent;
    private final int weight;
    private final int level;

    FanSpeed(int level, int percent, int weight)
    {
        this.level = level;
        this.percent = percent;
        this.weight = weight;
    }

    public int getPercent()
    {
        return percent;
    }

    public int getWeight()
    {
        return weight;
    }

    public int getLevel()
    {
        return level;
    }

    public String getLabel()
    {
        switch (this)
        {
            case High:
                return AppUtils.getAppString(R.string.high);
            case Low:
                return AppUtils.getAppString(R.string.low);
            case Medium:
                return AppUtils.getAppString(R.string.medium);
        }

        return AppUtils.getAppString(R.string.high);
    }

    @Override
    public String toString()
    {
        switch (this)
        {
            case High:
                return AppUtils.getAppString(R.string.high);
            case Low:
                return AppUtils.getAppString(R.string.low);
            case Medium:
                return AppUtils.getAppString(R.string.med);
        }

        return AppUtils.getAppString(R.string.high);
    }

}
