package it.soltaria.mobile.legalmail.util;

/**
 * Utility class to calculate the backoff time in milliseconds to be used for retries.
 */
public class ExponentialBackoff {
    private static final int milliseconds = 1000;

    private static final int maxMilliseconds = 45 * milliseconds;
    private static final int maxAttempt = 40;

    /**
     * Private constructor.
     */
    private ExponentialBackoff() {
    }

    /**
     * Attempts up to 40, including zero and negative values, get 45000 ms; later attempts get 5000
     * ms. The delay does not grow with the attempt number.
     */
    public static int calculate(int attempt) {
        if (isValidAttempt(attempt)) {
            return maxMilliseconds;
        }
        return 5 * milliseconds;
    }

    /**
     * @param attempt the current attempt to be done for retry a job
     * @return {@code true} when new attempt value is permitted, {@code false} otherwise
     */
    public static boolean isValidAttempt(int attempt) {
        // The bound is inclusive: attempt 40 is still valid and 41 is not.
        return attempt <= maxAttempt;
    }
}
