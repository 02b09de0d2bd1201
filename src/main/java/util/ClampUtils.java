package util;

public final class ClampUtils {
    private ClampUtils() {}

    /** Keeps value within 0..max. */
    public static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
