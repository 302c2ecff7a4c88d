package app.ui.util;

public class MathUtils {

    /**
     * Linear remap with no clamping, e.g. 5 in 0..10 to 0..100 gives 50; equal currentMin and
     * currentMax divides by zero.
     */
    public static int scaleToInt(double current, double currentMin, double currentMax, double desiredMin, double desiredMax) {
        int scaled = (int)Math.round(((current - currentMin) * (desiredMax - desiredMin) / (currentMax - currentMin)) + desiredMin);
        return scaled;
    }
    public static float scaleToFloat(double current, double currentMin, double currentMax, double desiredMin, double desiredMax) {
        float scaled = (float)(((current - currentMin) * (desiredMax - desiredMin) / (currentMax - currentMin)) + desiredMin);
        return scaled;
    }
}
