package dev.calnonex.offleash.data

/**
 * Values last only as long as this instance; a put replaces any earlier value for the key.
 */
class InMemoryKeyValueStore : KeyValueStore {
    private val values = mutableMapOf<String, String>()

    override fun getString(key: String): String? = values[key]

    override fun putString(key: String, value: String) {
        values[key] = value
    }
}
