/*
 * Lets each setting supply its own storage behind a get and set pair.
 */
package com.allefen.tap.taplib.settings;

/** Reads and writes one setting's value for the SettingsStore. */
public interface ValueProvider<T> {

    T get();

    void set(T value);
}
