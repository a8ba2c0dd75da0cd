/*
 * Names a setting, gives its value type for Gson and Boolean defaults, and sets two flags that
 * choose where ConfigStore keeps it. Equality and hashing use only the name, so the same name
 * means the same setting everywhere.
 */
package com.allefen.config2;

/**
 * A typed key of the ConfigStore. Keys are equal by name. An app-scope key persists to the
 * app's config file, any other persisted key to the app-scope file that upgrades keep.
 */
public class SettingKey<T>
{
    private final String name;
    private final Class<?> valueType;
    private final boolean appScope;
    private final boolean persisted;

    public SettingKey( String name, Class<?> valueType )
    {
        this( name, valueType, false, false );
    }

    /**
     * appScope matters only when persisted is true; ConfigStore never reads preferences for a key
     * that is not persisted.
     */
    public SettingKey( String name, Class<?> valueType, boolean appScope, boolean persisted )
    {
        this.name = name;
        this.valueType = valueType;
        this.appScope = appScope;
        this.persisted = persisted;
    }

    public String getKeyName()
    {
        return name;
    }

    public Class<?> getValueType()
    {
        return valueType;
    }

    public boolean isAppScope()
    {
        return appScope;
    }

    public boolean isPersisted()
    {
        return persisted;
    }

    /** A holder that reads and writes the value in place of the store; none by default. */
    public PrefHolder<T> getProvider()
    {
        return null;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        // Two keys with the same name but different types are equal, so they share one binding and
        // one preferences entry, and each name must stay unique.
        return obj instanceof SettingKey && name.equals( ( ( SettingKey<?> ) obj ).name );
    }

    @Override
    public String toString()
    {
        return name;
    }
}
