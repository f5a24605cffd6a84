package dev.calnonex.offleash.data

/**
 * Minimal key-value boundary [SettingsPreferences] depends on, instead of SharedPreferences
 * directly. [SharedPreferencesSettingsStore] adapts the real SharedPreferences to this interface.
 */
interface SettingsKeyValueStore {
    /**
     * Implementations may throw; SettingsPreferences catches exceptions from both getters and falls
     * back to defaults.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getString(key: String): String?
    fun putBoolean(key: String, value: Boolean)
    fun putString(key: String, value: String)
}
