/*
 * Lets a SettingKey subclass supply its own read and write, which ConfigStore uses in place of its
 * preferences file.
 */
package com.allefen.config2;

/** Reads and writes one setting's value for the ConfigStore. */
public interface PrefHolder<T>
{
    T get();

    void update( T value );
}
