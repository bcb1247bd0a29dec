package com.transsion.fantasyfont.cloudfont;

class RetryPolicy {
    /** The current timeout in milliseconds. */
    private int timeoutMs;

    /** The current retry count. */
    private int attemptCount;

    /** The maximum number of attempts. */
    private final int maxRetries;

    /** The backoff multiplier for the policy. */
    private final float backoffMultiplier;

    /**
     * Constructs a new retry policy, using the default timeout.
     */
    public RetryPolicy() {
        this(5000, 1, 1f);
    }

    /**
     * Constructs a new retry policy.
     * @param initialTimeoutMs The initial timeout for the policy.
     * @param maxNum Maximum number of retries.
     * @param backoffMultiplier Backoff multiplier for the policy.
     */
    public RetryPolicy(int initialTimeoutMs, int maxNum, float backoffMultiplier) {
        this.timeoutMs = initialTimeoutMs;
        this.maxRetries = maxNum;
        this.backoffMultiplier = backoffMultiplier;
    }

    /**
     * Returns the current timeout.
     */
    public int getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     * @throws RetryError if no attempts remain.
     */
    public void retry() throws RetryError {
        attemptCount++;
        timeoutMs += (timeoutMs * backoffMultiplier);
        if (!hasRetriesLeft()) {
            throw new RetryError();
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    private boolean hasRetriesLeft() {
        return (attemptCount <= maxRetries);
    }
}
