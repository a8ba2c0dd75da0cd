/*
 * Holds settings in memory keyed by SettingKey. Persisted keys are also written either to the
 * key's ValueProvider or as JSON in one of two SharedPreferences files, chosen by the key's
 * app-scope flag. Reads fall back from memory to providers to the stored JSON.
 */
package com.allefen.tap.taplib.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.tap.taplib.settings.json.JsonMapper;
import com.allefen.tap.taplib.util.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SettingsStore {

    private static final String logTag = SettingsStore.class.getName();

    private static final Map<SettingKey, Object> bindings = new ConcurrentHashMap<>();

    private static final Map<SettingKey, Object> providers = new ConcurrentHashMap<>();

    /**
     * The in-memory map is a ConcurrentHashMap, which rejects null, so a null value throws before
     * anything is persisted.
     */
    public static <T> void bind(SettingKey<T> key, T value) {
        Logger2.debug(logTag, "### binding " + key + ": to " + value);
        bindings.put(key, value);
        // persist if persisted
        if (key.isPersisted()) {
            if (key.hasProvider()) {
                key.getProvider().set(value);
            } else {
                String json = JsonMapper.getInstance().toJson(value);
                getPrefs(key.isAppScope()).edit().putString(key.getName(), json).apply();
            }
        }
    }

    /**
     * Needs the CONTEXT key bound first; true selects "taplib_config" and false selects
     * "tap_appscope_persist_props".
     */
    private static SharedPreferences getPrefs(boolean appScoped) {
        Context ctx = SettingsStore.get(PreferenceKeys.CONTEXT);
        return appScoped ?
                ctx.getSharedPreferences("taplib_config", Context.MODE_PRIVATE) :
                ctx.getSharedPreferences("tap_appscope_persist_props", Context.MODE_PRIVATE);
    }

    public static <T> boolean isSet(SettingKey<T> key) {
        boolean ret = bindings.containsKey(key) || providers.containsKey(key) || key.hasProvider();
        if (!ret && key.isPersisted()) {
            return getPrefs(key.isAppScope()).contains(key.getName());
        }
        return ret;
    }

    /**
     * Lookup order is the bound value, then the providers map, then the key's own provider, then
     * the stored JSON. An unset Boolean key yields FALSE instead of null.
     */
    public static <T> T get(SettingKey<T> key) {
        T ret = (T) bindings.get(key);
        if (ret == null) {
            ValueProvider<T> valueProvider = (ValueProvider<T>) providers.get(key);
            if (valueProvider == null) {
                valueProvider = key.getProvider();
            }
            if(valueProvider != null) {
                ret = valueProvider.get();
            }

            if (ret == null && key.isPersisted()) {
                String json = getPrefs(key.isAppScope()).getString(key.getName(), null);
                ret = JsonMapper.getInstance().fromJson(json, key.getValueType());
            }
        }
        if (ret == null && key.getValueType() == Boolean.class) {
            ret = (T) Boolean.FALSE;
        }
        return ret;
    }

    /**
     * Checks isSet first, so an unset Boolean key returns defaultValue here even though get would
     * return FALSE.
     */
    public static <T> T getOrDefault(SettingKey<T> key, T defaultValue) {
        return isSet(key) ? get(key) : defaultValue;
    }
}
