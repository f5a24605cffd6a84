/*
 * Stores user settings as strings in a KeyValueStore: enum names for qualities, "true"/"false" for
 * flags, a float string for speed, and newline-joined lists for liked ids. Four settings are
 * mirrored in StateFlows seeded from the store at construction. Each of their getters rereads the
 * store and pushes a changed value into the flow, and each setter writes the store and then the
 * flow, so a flow catches up with outside writes only when a getter runs. Liked ids live either in
 * one combined key with a marker line or in two separate keys, and the combined key wins whenever
 * it holds the marker. Read failures and unknown values fall back to defaults.
 */
package dev.calnonex.offleash.data

import android.content.Context
import dev.calnonex.offleash.core.playback.QualityPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thin wrapper over a [KeyValueStore] for user-level settings.
 *
 * Stream quality, download quality, audio-version-in-radio and auto-download-liked are
 * also exposed as flows. All methods are synchronous reads/writes against the store.
 *
 * Defaults:
 *   stream_quality         = LOW
 *   download_quality       = FOLLOW_STREAM  — downloads match stream unless overridden.
 *   audio_version_in_radio = false
 *   auto_download_liked    = false
 */
class AppPreferences(private val store: KeyValueStore) {

    /**
     * These key strings are the persisted identifiers, so renaming one leaves values already
     * written under the old name unread.
     */
    companion object {
        const val PREFS_FILE_NAME = "offleash_prefs"
        const val KEY_STREAM_QUALITY = "stream_quality"
        const val KEY_DOWNLOAD_QUALITY = "download_quality"
        const val KEY_AUDIO_VERSION_IN_RADIO = "audio_version_in_radio"
        const val KEY_AUTO_DOWNLOAD_LIKED = "auto_download_liked"
        const val KEY_LOCAL_LIKED_IDS = "local_liked_video_ids"
        const val KEY_SEEDED_LIKED_IDS = "seeded_liked_video_ids"
        const val KEY_LIKED_STATE = "liked_state_v2"
        const val KEY_PLAYBACK_SPEED = "playback_speed"
        const val KEY_KEEP_PITCH_AT_SPEED = "keep_pitch_at_speed"
        /**
         * Separator line inside KEY_LIKED_STATE. isStorableLikedId rejects ids equal to it, so a
         * stored id is never mistaken for the separator.
         */
        const val SEEDED_MARKER = "@@seeded@@"

        const val DEFAULT_PLAYBACK_SPEED = 1.0f
        const val DEFAULT_KEEP_PITCH_AT_SPEED = true

        val DEFAULT_STREAM_QUALITY: QualityPreference = QualityPreference.LOW
        val DEFAULT_DOWNLOAD_QUALITY: DownloadQuality = DownloadQuality.FOLLOW_STREAM
        const val DEFAULT_AUDIO_VERSION_IN_RADIO: Boolean = false
        const val DEFAULT_AUTO_DOWNLOAD_LIKED: Boolean = false

        /** Creates preferences backed by the app's private SharedPreferences file. */
        fun fromContext(context: Context): AppPreferences =
            AppPreferences(
                SharedPreferencesKeyValueStore(
                    context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                )
            )
    }

    // -------------------------------------------------------------------------
    // Stream quality
    // -------------------------------------------------------------------------

    private val _streamQualityFlow = MutableStateFlow(readStreamQuality())

    /** Hot flow of the current stream quality preference. Always emits the latest state. */
    val streamQualityFlow: StateFlow<QualityPreference> = _streamQualityFlow.asStateFlow()

    /**
     * Rereads the store on every call, so a value written to the same key by other code reaches
     * the flow the next time anyone calls this. The flow is assigned only when the value differs.
     */
    fun getStreamQuality(): QualityPreference {
        val stored = readStreamQuality()
        if (_streamQualityFlow.value != stored) {
            _streamQualityFlow.value = stored
        }
        return stored
    }

    /**
     * Property form of getStreamQuality. The JvmName keeps its JVM getter from clashing with the
     * getStreamQuality() method.
     */
    val streamQuality: QualityPreference @JvmName("streamQualityValue") get() = getStreamQuality()

    /**
     * The store is written before the flow, so a collector that reacts to the new value by calling
     * getStreamQuality reads the same value back.
     */
    fun setStreamQuality(quality: QualityPreference) {
        store.putString(KEY_STREAM_QUALITY, quality.name)
        _streamQualityFlow.value = quality
    }

    private fun readStreamQuality(): QualityPreference {
        // A throwing store or an absent key becomes an empty string, which is blank and yields
        // LOW. A name that is not a QualityPreference constant also yields LOW.
        val stored = runCatching { store.getString(KEY_STREAM_QUALITY) }.getOrNull().orEmpty()
        return if (stored.isBlank()) {
            DEFAULT_STREAM_QUALITY
        } else {
            runCatching { QualityPreference.valueOf(stored) }.getOrElse { DEFAULT_STREAM_QUALITY }
        }
    }

    // -------------------------------------------------------------------------
    // Download quality
    // -------------------------------------------------------------------------

    private val _downloadQualityFlow = MutableStateFlow(readDownloadQuality())

    /** Hot flow of the current download quality preference. Always emits the latest state. */
    val downloadQualityFlow: StateFlow<DownloadQuality> = _downloadQualityFlow.asStateFlow()

    /**
     * Same reread-and-sync pattern as getStreamQuality, applied to the download flow.
     */
    fun getDownloadQuality(): DownloadQuality {
        val stored = readDownloadQuality()
        if (_downloadQualityFlow.value != stored) {
            _downloadQualityFlow.value = stored
        }
        return stored
    }

    fun setDownloadQuality(quality: DownloadQuality) {
        store.putString(KEY_DOWNLOAD_QUALITY, quality.name)
        _downloadQualityFlow.value = quality
    }

    /**
     * Same fallback rules as readStreamQuality, but the default is FOLLOW_STREAM.
     */
    private fun readDownloadQuality(): DownloadQuality {
        val stored = runCatching { store.getString(KEY_DOWNLOAD_QUALITY) }.getOrNull().orEmpty()
        return if (stored.isBlank()) {
            DEFAULT_DOWNLOAD_QUALITY
        } else {
            runCatching { DownloadQuality.valueOf(stored) }.getOrElse { DEFAULT_DOWNLOAD_QUALITY }
        }
    }

    /**
     * Resolves the effective download quality.
     * [DownloadQuality.FOLLOW_STREAM] delegates to the current [getStreamQuality] value.
     */
    fun effectiveDownloadQuality(): QualityPreference = when (getDownloadQuality()) {
        // Stream quality is read at call time. With download set to FOLLOW_STREAM and stream later
        // changed to HIGH, this returns HIGH with no download write. Both getters also refresh
        // their flows as a side effect.
        DownloadQuality.FOLLOW_STREAM -> getStreamQuality()
        DownloadQuality.LOW -> QualityPreference.LOW
        DownloadQuality.BALANCED -> QualityPreference.BALANCED
        DownloadQuality.HIGH -> QualityPreference.HIGH
    }

    // -------------------------------------------------------------------------
    // Audio versions in radio
    // -------------------------------------------------------------------------

    private val _audioVersionInRadioFlow = MutableStateFlow(readAudioVersionInRadio())

    /** Hot flow of the audio-version-in-radio setting. */
    val audioVersionInRadioFlow: StateFlow<Boolean> = _audioVersionInRadioFlow.asStateFlow()

    fun getAudioVersionInRadio(): Boolean {
        val stored = readAudioVersionInRadio()
        if (_audioVersionInRadioFlow.value != stored) {
            _audioVersionInRadioFlow.value = stored
        }
        return stored
    }

    /**
     * JvmName avoids a clash with getAudioVersionInRadio(), as with streamQuality.
     */
    val audioVersionInRadio: Boolean @JvmName("audioVersionInRadioValue") get() = getAudioVersionInRadio()

    fun setAudioVersionInRadio(enabled: Boolean) {
        store.putString(KEY_AUDIO_VERSION_IN_RADIO, enabled.toString())
        _audioVersionInRadioFlow.value = enabled
    }

    /**
     * Only the text "true", after trimming and lowercasing, counts as enabled. " True " gives
     * true, while an absent key, a store error or "yes" all give false.
     */
    private fun readAudioVersionInRadio(): Boolean =
        runCatching { store.getString(KEY_AUDIO_VERSION_IN_RADIO) }
            .getOrNull()
            ?.trim()
            ?.lowercase() == "true"

    // -------------------------------------------------------------------------
    // Local liked manifest
    // -------------------------------------------------------------------------

    fun localLikedVideoIds(): Set<String> {
        // The combined key takes priority whenever it contains the marker. The legacy
        // KEY_LOCAL_LIKED_IDS is read only otherwise.
        combinedLikedState()?.let { return it.first }
        val stored = runCatching { store.getString(KEY_LOCAL_LIKED_IDS) }.getOrNull()
        if (stored.isNullOrBlank()) return emptySet()
        // Lines are trimmed and filtered, so "a\n\n b \n" yields {a, b}, and duplicate lines
        // collapse in the set.
        return stored
            .split('\n')
            .map { it.trim() }
            .filter { isStorableLikedId(it) }
            .toSet()
    }

    fun setLocalLikedVideoIds(ids: Set<String>) {
        // When the combined key is in use, it is rewritten with the current seeded ids. A write to
        // the legacy key here would never be read back while the combined key still holds the
        // marker.
        combinedLikedState()?.let { (_, existingSeeded) ->
            setLikedState(ids, existingSeeded)
            return
        }
        // Legacy path: sorting makes equal sets produce the same stored string. Only blank ids are
        // dropped here, while setLikedState also drops the marker and ids containing line breaks.
        store.putString(
            KEY_LOCAL_LIKED_IDS,
            ids.filter { it.isNotBlank() }.sorted().joinToString(separator = "\n")
        )
    }

    // -------------------------------------------------------------------------
    // Seeded liked manifest
    // -------------------------------------------------------------------------

    fun seededLikedVideoIds(): Set<String> {
        // Mirrors localLikedVideoIds but returns the part after the marker, or reads the legacy
        // seeded key.
        combinedLikedState()?.let { return it.second }
        val stored = runCatching { store.getString(KEY_SEEDED_LIKED_IDS) }.getOrNull()
        if (stored.isNullOrBlank()) return emptySet()
        return stored
            .split('\n')
            .map { it.trim() }
            .filter { isStorableLikedId(it) }
            .toSet()
    }

    fun setSeededLikedVideoIds(ids: Set<String>) {
        // Keeps the existing local half, so replacing seeded ids never loses local ones in the
        // combined key.
        combinedLikedState()?.let { (existingLocal, _) ->
            setLikedState(existingLocal, ids)
            return
        }
        // Legacy seeded write, sorted and joined the same way as the legacy local write.
        store.putString(
            KEY_SEEDED_LIKED_IDS,
            ids.filter { it.isNotBlank() }.sorted().joinToString(separator = "\n")
        )
    }

    /**
     * Writes the locally-known liked ids and the seeded ids in one storage write
     * (encoded as `local + SEEDED_MARKER + seeded`), so they change together.
     */
    fun setLikedState(localIds: Set<String>, seededIds: Set<String>) {
        // Unstorable ids are removed before sorting, so the same sets always give the same stored
        // string.
        val local = localIds.filter { isStorableLikedId(it) }.sorted()
        val seeded = seededIds.filter { isStorableLikedId(it) }.sorted()
        // For local {b, a} and seeded {c}, this stores "a\nb\n@@seeded@@\nc". With both sets empty
        // it stores just the marker line, which still reads back as two empty sets. From then on
        // the legacy keys are no longer consulted.
        store.putString(KEY_LIKED_STATE, (local + SEEDED_MARKER + seeded).joinToString("\n"))
    }

    /**
     * A liked id must be storable as a single newline-delimited line:
     * non-blank, not the seeded marker itself, and without newline/CR.
     */
    private fun isStorableLikedId(id: String): Boolean =
        id.isNotBlank() && id != SEEDED_MARKER &&
            !id.contains('\n') && !id.contains('\r')

    /**
     * Reads the combined liked-state encoding: local ids, the seeded marker, then seeded ids.
     * Returns null when the key is absent or holds no marker, so callers fall back to the
     * separate legacy keys.
     */
    private fun combinedLikedState(): Pair<Set<String>, Set<String>>? {
        // An absent key and a store exception both return null, which sends callers to the legacy
        // keys.
        val stored = runCatching { store.getString(KEY_LIKED_STATE) }.getOrNull() ?: return null
        val lines = stored.split('\n')
        // A line must equal the marker exactly to match, since lines are trimmed only after the
        // split point is found. The first match is used.
        val markerIndex = lines.indexOf(SEEDED_MARKER)
        if (markerIndex < 0) return null
        val local = lines.subList(0, markerIndex)
            .map { it.trim() }.filter { isStorableLikedId(it) }.toSet()
        // Everything after the first marker counts as seeded. Any later marker lines are dropped
        // by isStorableLikedId.
        val seeded = lines.subList(markerIndex + 1, lines.size)
            .map { it.trim() }.filter { isStorableLikedId(it) }.toSet()
        return local to seeded
    }

    // -------------------------------------------------------------------------
    // Auto-download liked
    // -------------------------------------------------------------------------

    private val _autoDownloadLikedFlow =
        MutableStateFlow(readBoolean(KEY_AUTO_DOWNLOAD_LIKED, DEFAULT_AUTO_DOWNLOAD_LIKED))

    /** Hot flow of the auto-download-liked setting. */
    val autoDownloadLikedFlow: StateFlow<Boolean> = _autoDownloadLikedFlow.asStateFlow()

    /**
     * Same reread-and-sync pattern as the quality getters, using readBoolean with a false default.
     */
    fun getAutoDownloadLiked(): Boolean {
        val stored = readBoolean(KEY_AUTO_DOWNLOAD_LIKED, DEFAULT_AUTO_DOWNLOAD_LIKED)
        if (_autoDownloadLikedFlow.value != stored) {
            _autoDownloadLikedFlow.value = stored
        }
        return stored
    }

    fun setAutoDownloadLiked(enabled: Boolean) {
        store.putString(KEY_AUTO_DOWNLOAD_LIKED, enabled.toString())
        _autoDownloadLikedFlow.value = enabled
    }

    /**
     * Absent, unrecognized or unreadable text returns the given default. readAudioVersionInRadio,
     * by contrast, always falls back to false.
     */
    private fun readBoolean(key: String, default: Boolean): Boolean {
        val raw = runCatching { store.getString(key) }.getOrNull()?.trim()?.lowercase()
        return when (raw) {
            "true" -> true
            "false" -> false
            else -> default
        }
    }

    // -------------------------------------------------------------------------
    // Playback speed
    // -------------------------------------------------------------------------

    /**
     * The user's selected playback speed, clamped to [0.5, 2.0]. Default 1.0x.
     */
    fun getPlaybackSpeed(): Float {
        val raw = runCatching { store.getString(KEY_PLAYBACK_SPEED) }.getOrNull()
        val value = raw?.toFloatOrNull()
        // Missing, unparsable, NaN or non-positive values give 1.0. Other values are clamped, so
        // 0.3 gives 0.5 and "Infinity" gives 2.0.
        if (value == null || value.isNaN() || value <= 0f) return DEFAULT_PLAYBACK_SPEED
        return value.coerceIn(0.5f, 2.0f)
    }

    fun setPlaybackSpeed(speed: Float) {
        // The value is stored unclamped and clamped only on read, so setPlaybackSpeed(3f) followed
        // by getPlaybackSpeed returns 2.0. No flow is updated.
        store.putString(KEY_PLAYBACK_SPEED, speed.toString())
    }

    /**
     * JvmName on both accessors avoids JVM signature clashes with getPlaybackSpeed and
     * setPlaybackSpeed.
     */
    var playbackSpeed: Float
        @JvmName("playbackSpeedValue") get() = getPlaybackSpeed()
        @JvmName("playbackSpeedValue") set(value) = setPlaybackSpeed(value)

    // -------------------------------------------------------------------------
    // Keep pitch at speed
    // -------------------------------------------------------------------------

    /**
     * Whether playback speed changes keep the original audio pitch. Default: true.
     * Persisted across sessions.
     */
    fun getKeepPitchAtSpeed(): Boolean =
        readBoolean(KEY_KEEP_PITCH_AT_SPEED, DEFAULT_KEEP_PITCH_AT_SPEED)

    /**
     * No flow mirrors this setting, so a change is seen only by the next getKeepPitchAtSpeed call.
     */
    fun setKeepPitchAtSpeed(enabled: Boolean) {
        store.putString(KEY_KEEP_PITCH_AT_SPEED, enabled.toString())
    }

    /**
     * Property form whose JvmName accessors avoid clashes with getKeepPitchAtSpeed and
     * setKeepPitchAtSpeed.
     */
    var keepPitchAtSpeed: Boolean
        @JvmName("keepPitchAtSpeedValue") get() = getKeepPitchAtSpeed()
        @JvmName("keepPitchAtSpeedValue") set(value) = setKeepPitchAtSpeed(value)
}
