package com.zalvovan.core;

/** The session's progress, in order: a later status has passed every earlier one. */
public enum SessionStatus {
    NONE, INITIALIZING, INITIALIZED, SIGNIN_COMPLETE;

    /** Negative, zero or positive as this status comes before, with or after {@code other}. */
    public int compare(SessionStatus other) {
        // Follows declaration order, so reordering the constants changes every comparison.
        return compareTo(other);
    }
}
