/*
 * Keeps strings in SharedPreferences. Writes use apply(), which updates memory at once and saves
 * to disk in the background.
 */
package dev.calnonex.offleash.data

import android.content.SharedPreferences

/** [KeyValueStore] over the app's SharedPreferences file. */
class SharedPreferencesKeyValueStore(private val prefs: SharedPreferences) : KeyValueStore {
    /**
     * A missing key returns null.
     */
    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
