/*
 * Describes one setting: a non-empty name, the value class, whether it uses the app-scope
 * preferences file, whether it is persisted, and an optional ValueProvider that subclasses can
 * supply. SettingsStore reads these fields to decide where a value is kept and read from.
 */
package com.allefen.tap.taplib.settings;

import com.allefen.tap.taplib.util.ArgChecks;

public class SettingKey<T> {

    private final String name;
    private final Class<T> valueType;
    private final boolean appScope;
    private final boolean persisted;

    public SettingKey(String name, Class<T> valueType, boolean appScope, boolean persisted) {
        ArgChecks.requireNonEmpty(name);
        this.name = name;
        this.valueType = valueType;
        this.appScope = appScope;
        this.persisted = persisted;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueType() {
        return valueType;
    }

    public boolean isAppScope() {
        return appScope;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public boolean hasProvider() {
        return getProvider() != null;
    }

    /**
     * Subclasses may return a ValueProvider; none by default.
     */
    public ValueProvider<T> getProvider() {
        return null;
    }

    /**
     * Equality and hash use only the name, so two keys with the same name but different types or
     * flags are the same map entry in SettingsStore.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret;
        if (this == obj) {
            ret = true;
        } else if (obj == null) {
            ret = false;
        } else {
            SettingKey rhs = (SettingKey)obj;
            ret = name.equals(rhs.name);
        }
        return ret;
    }

    @Override
    public String toString() {
        return name;
    }
}
