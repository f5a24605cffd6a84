package dev.calnonex.offleash.data

interface KeyValueStore {
    /**
     * Returns null when no value has been stored under key.
     */
    fun getString(key: String): String?

    fun putString(key: String, value: String)
}
