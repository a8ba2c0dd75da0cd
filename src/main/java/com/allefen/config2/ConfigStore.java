/*
 * Stores the app's typed settings behind static methods keyed by SettingKey. Reads check a memory
 * map, then the key's holder, then JSON in SharedPreferences, and writes go to both the map and
 * the key's backing store. Persisted keys reach their preferences file through AppKeys.CONTEXT, so
 * that key must be set first.
 */
package com.allefen.config2;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.util.json.GsonProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's typed settings. A value comes from its in-memory binding, else from the key's
 * holder, else, for a persisted key, from the JSON kept in SharedPreferences. An unset Boolean
 * reads as false. AppKeys.CONTEXT must be bound before a persisted key is used.
 */
public final class ConfigStore
{
    /**
     * ConcurrentHashMap rejects null values, which is why set removes the key instead of storing
     * null. The map is static, so bindings last for the life of the process.
     */
    private static final Map<SettingKey<?>, Object> values = new ConcurrentHashMap<SettingKey<?>, Object>();

    private ConfigStore()
    {
    }

    @SuppressWarnings( "unchecked" )
    public static <T> T get( SettingKey<T> key )
    {
        // A bound value wins. For a persisted key, the first read after a restart loads the value
        // from preferences, but get does not cache it in the map.
        Object value = values.get( key );
        if( value == null && key.getProvider() != null )
            value = key.getProvider().get();
        if( value == null && key.isPersisted() )
            value = GsonProvider.getGson().fromJson( prefs( key ).getString( key.getKeyName(), null ), key.getValueType() );
        // Only keys declared with Boolean.class get this default; other types return null when
        // unset.
        if( value == null && key.getValueType() == Boolean.class )
            value = Boolean.FALSE;
        return ( T ) value;
    }

    public static <T> T getValue( SettingKey<T> key )
    {
        return get( key );
    }

    public static boolean hasValue( SettingKey<?> key )
    {
        // A key with a holder always counts as having a value, even when the holder returns null.
        // An unset Boolean key without a holder counts as missing, so getValueOrDefault(key, true)
        // returns true rather than false.
        return values.containsKey( key ) || key.getProvider() != null
                || ( key.isPersisted() && prefs( key ).contains( key.getKeyName() ) );
    }

    public static <T> T getValueOrDefault( SettingKey<T> key, T defaultValue )
    {
        return hasValue( key ) ? get( key ) : defaultValue;
    }

    /** Binds the value (null unbinds it) and writes it through to the holder or the preferences. */
    public static <T> void set( SettingKey<T> key, T value )
    {
        if( value == null )
            values.remove( key );
        else
            values.put( key, value );
        // A holder takes the write instead of preferences, so a key with a holder is never written
        // to a preferences file.
        if( key.getProvider() != null )
            key.getProvider().update( value );
        else if( key.isPersisted() )
        {
            SharedPreferences.Editor editor = prefs( key ).edit();
            if( value == null )
                editor.remove( key.getKeyName() );
            else
                editor.putString( key.getKeyName(), GsonProvider.getGson().toJson( value ) );
            // apply() writes to disk in the background; the in-memory binding above already makes
            // the new value visible at once.
            editor.apply();
        }
    }

    private static SharedPreferences prefs( SettingKey<?> key )
    {
        Context context = get( AppKeys.CONTEXT );
        // App-scope keys go to "peel_config" and other persisted keys to "appscope_persist_props".
        return context.getSharedPreferences( key.isAppScope() ? "peel_config" : "appscope_persist_props", Context.MODE_PRIVATE );
    }
}
