/*
 * Throws IllegalArgumentException when a string is null or empty. A string of spaces passes.
 */
package com.allefen.tap.taplib.util;

/** Argument checks of the tap library. */
public final class ArgChecks {

    private ArgChecks() {
    }

    public static void requireNonEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("empty argument");
        }
    }
}
