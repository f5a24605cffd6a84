package dev.calnonex.offleash.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Shared JSON configuration for the store files: unknown keys are ignored
 * and defaults are encoded.
 */
internal val storeJson = Json {
    // Ignoring unknown keys lets files with fields this DTO lacks still decode.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Decodes one track, or null on any failure.
 */
internal fun decodeTrackLenient(element: JsonElement): TrackDto? =
    runCatching { storeJson.decodeFromJsonElement(TrackDto.serializer(), element) }.getOrNull()

/**
 * Decodes a playlist's `tracks` array one track at a time, dropping the
 * tracks that fail to decode.
 */
private fun decodeTracksLenient(element: JsonElement): List<TrackDto> {
    val obj = element as? JsonObject ?: return emptyList()
    val tracks = obj["tracks"] as? JsonArray ?: return emptyList()
    // Tracks that fail to decode are dropped one by one. A non-object element or a missing
    // `tracks` array yields an empty list.
    return tracks.mapNotNull { decodeTrackLenient(it) }
}

/**
 * One playlist, decoded singly: the DTO if the record reads cleanly, else
 * its id and name with whichever of its tracks still reads. Null when the
 * record has no string id or name.
 */
internal fun decodePlaylistLenient(element: JsonElement): LocalPlaylistDto? {
    // The strict decode is tried first. The `return` exits the function on success, and any
    // failure falls through to salvaging the record field by field.
    runCatching { return storeJson.decodeFromJsonElement(LocalPlaylistDto.serializer(), element) }
    val obj = element as? JsonObject ?: return null
    // The id must be a JSON string. A numeric or missing id drops the whole record.
    val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: return null
    val name = (obj["name"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: return null
    // A missing or non-numeric timestamp becomes 0 instead of rejecting the record.
    val createdAt = (obj["createdAtEpochMs"] as? JsonPrimitive)?.longOrNull ?: 0L
    return LocalPlaylistDto(
        id = id,
        name = name,
        createdAtEpochMs = createdAt,
        tracks = decodeTracksLenient(element),
    )
}

/**
 * The array under [key] in a store file, or null when the text does not
 * parse or holds no such array.
 */
internal fun storeFileArray(text: String, key: String): JsonArray? =
    runCatching {
        (storeJson.parseToJsonElement(text) as? JsonObject)?.get(key) as? JsonArray
    }.getOrNull()
