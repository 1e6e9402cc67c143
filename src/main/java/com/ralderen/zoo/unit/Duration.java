package com.ralderen.zoo.unit;

/**
 * Animation and delay lengths in milliseconds.
 */
public enum Duration {
    /**
     * Milliseconds; this is not java.time.Duration, which the tests use.
     */
    FAST(200), SHORT(500), LONG(1000);

    private final long value;

    Duration(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
