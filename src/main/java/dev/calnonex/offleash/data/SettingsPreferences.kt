/*
 * Keeps the download quality and two on/off switches in a SettingsKeyValueStore, and mirrors each
 * in a MutableStateFlow seeded from the store when the object is built. Reading a property
 * re-reads the store and pushes the value into its flow when it differs, so a change written
 * outside this class reaches collectors only after the next property read. Writing a property
 * saves to the store first and then publishes the new value. fromContext backs the store with the
 * private offleash_prefs SharedPreferences.
 */
package dev.calnonex.offleash.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisted settings, each exposed both as a property and as a StateFlow.
 * Reads never throw: a failing store falls back to the default value.
 *
 * [store] is constructor-injected rather than reading SharedPreferences directly; app code
 * uses [fromContext] instead of calling the constructor directly.
 */
class SettingsPreferences(private val store: SettingsKeyValueStore) {

    /**
     * Seeded by reading the store during construction, so building this object performs one store
     * read per setting.
     */
    private val _downloadQualityFlow = MutableStateFlow(readDownloadQuality())

    /** Reactive download quality — holds the value read at construction and each change. */
    val downloadQualityFlow: StateFlow<DownloadQualityPreference> =
        _downloadQualityFlow.asStateFlow()

    var downloadQuality: DownloadQualityPreference
        get() {
            val v = readDownloadQuality()
            if (_downloadQualityFlow.value != v) {
                _downloadQualityFlow.value = v
            }
            return v
        }
        set(value) {
            // Saves the enum constant's name, which readDownloadQuality later hands to fromStored,
            // so renaming a constant changes what existing saved text maps to.
            store.putString(KEY_DOWNLOAD_QUALITY, value.name)
            _downloadQualityFlow.value = value
        }

    private val _autoDownloadLikedFlow = MutableStateFlow(readBoolean(KEY_AUTO_DOWNLOAD_LIKED, DEFAULT_AUTO_DOWNLOAD_LIKED))

    /** Reactive liked-download switch. */
    val autoDownloadLikedFlow: StateFlow<Boolean> = _autoDownloadLikedFlow.asStateFlow()

    /** Default false. */
    var autoDownloadLiked: Boolean
        get() {
            val v = readBoolean(KEY_AUTO_DOWNLOAD_LIKED, DEFAULT_AUTO_DOWNLOAD_LIKED)
            if (_autoDownloadLikedFlow.value != v) {
                _autoDownloadLikedFlow.value = v
            }
            return v
        }
        set(value) {
            store.putBoolean(KEY_AUTO_DOWNLOAD_LIKED, value)
            _autoDownloadLikedFlow.value = value
        }

    private val _audioVersionInRadioFlow = MutableStateFlow(
        readBoolean(KEY_AUDIO_VERSION_IN_RADIO, DEFAULT_AUDIO_VERSION_IN_RADIO),
    )

    /** Reactive Audio-Version-in-Radio switch. */
    val audioVersionInRadioFlow: StateFlow<Boolean> = _audioVersionInRadioFlow.asStateFlow()

    /** Default false. */
    var audioVersionInRadio: Boolean
        get() {
            val v = readBoolean(KEY_AUDIO_VERSION_IN_RADIO, DEFAULT_AUDIO_VERSION_IN_RADIO)
            if (_audioVersionInRadioFlow.value != v) {
                _audioVersionInRadioFlow.value = v
            }
            return v
        }
        set(value) {
            store.putBoolean(KEY_AUDIO_VERSION_IN_RADIO, value)
            _audioVersionInRadioFlow.value = value
        }

    /**
     * A failing getString becomes null, so fromStored decides the value for both a missing key and
     * a store that throws.
     */
    private fun readDownloadQuality(): DownloadQualityPreference = DownloadQualityPreference.fromStored(
        try {
            store.getString(KEY_DOWNLOAD_QUALITY)
        } catch (_: Exception) {
            null
        },
    )

    /**
     * The default covers both an absent key, through getBoolean's own default argument, and any
     * exception the store throws.
     */
    private fun readBoolean(key: String, default: Boolean): Boolean = try {
        store.getBoolean(key, default)
    } catch (_: Exception) {
        default
    }

    companion object {
        const val KEY_DOWNLOAD_QUALITY = "download_quality"
        const val KEY_AUTO_DOWNLOAD_LIKED = "auto_download_liked"
        const val DEFAULT_AUTO_DOWNLOAD_LIKED = false
        const val KEY_AUDIO_VERSION_IN_RADIO = "audio_version_in_radio"
        const val DEFAULT_AUDIO_VERSION_IN_RADIO = false

        /**
         * MODE_PRIVATE limits the preferences file to this app.
         */
        fun fromContext(context: Context): SettingsPreferences = SettingsPreferences(
            SharedPreferencesSettingsStore(
                context.getSharedPreferences("offleash_prefs", Context.MODE_PRIVATE),
            ),
        )
    }
}
