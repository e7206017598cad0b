package it.soltaria.mobile.legalmail.util;

import it.soltaria.mobile.legalmail.LegalMail;

/**
 * Utility class to calculate the backoff time in milliseconds to be used for retries.
 */
public class ExponentialBackoff {
    private static final int milliseconds = 1000;

    private static final int maxMilliseconds = 45 * milliseconds;
    private static final int maxAttempt = LegalMail.ACTION_EXPONENTIAL_BACKOFF_ATTEMPTS;

    /**
     * Private constructor.
     */
    private ExponentialBackoff() {
    }

    /**
     * The delay doubles with each attempt starting from 1000 ms, and zero and negative values get
     * 1000 ms. It is capped at 45000 ms.
     */
    public static int calculate(int attempt) {
        double delay = milliseconds * Math.pow(2, Math.max(attempt, 0));
        return (int) Math.min(delay, maxMilliseconds);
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
