package dev.calnonex.offleash.data

import android.content.SharedPreferences

/**
 * [SettingsKeyValueStore] over the app's SharedPreferences file. Booleans are stored as text, as
 * [AppPreferences] writes them, so both readers agree on a shared key.
 */
class SharedPreferencesSettingsStore(prefs: SharedPreferences) : SettingsKeyValueStore {
    private val text = SharedPreferencesKeyValueStore(prefs)

    override fun getString(key: String): String? = text.getString(key)

    override fun putString(key: String, value: String) = text.putString(key, value)

    /** Only "true" or "false" parse, ignoring case and surrounding spaces; else [defaultValue]. */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        when (getString(key)?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> defaultValue
        }

    override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
}
