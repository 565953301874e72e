/*
 * Holds the shared -1 sentinel; the private constructor throws to forbid instances.
 */
package com.zalnovio.app;

public final class Constants {

    public static final int UNSET_VALUE = -1;

    private Constants() {
        throw new IllegalStateException();
    }
}
