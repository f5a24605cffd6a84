package dev.calnonex.offleash.data

class InMemorySettingsKeyValueStore : SettingsKeyValueStore {
    private val strings = mutableMapOf<String, String>()

    override fun getString(key: String): String? = strings[key]

    override fun putString(key: String, value: String) {
        strings[key] = value
    }

    /**
     * Booleans are stored as text. Only "true" or "false" parse, ignoring case and surrounding
     * spaces. A missing or other value returns defaultValue.
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return when (strings[key]?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> defaultValue
        }
    }

    override fun putBoolean(key: String, value: Boolean) {
        strings[key] = value.toString()
    }
}
