// Replacement for the app's outside servers (music API, lyrics, Spotify embed, streams, artwork):
// the catalogue that StubServer builds every answer from, read from stubs/catalogue.json.
package offleash.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Parses the catalogue JSON once into plain value classes and keeps maps by id for the server's
 * lookups, where colorOf tries album ids, then artist ids, then playlist ids. Loading turns each
 * album's tracks into songs: a track with no artists of its own takes the album's, and an "m:ss"
 * duration such as "3:05" becomes 185 seconds. A Spotify entry that names a videoId copies that
 * song's title, artist names and length in milliseconds. A missing required field or an unknown id
 * throws, so a broken catalogue fails at load time.
 */
class Artist(val id: String, val name: String, val color: Int, val description: String?)

class Album(
    val id: String, val title: String, val artistIds: List<String>, val year: String, val type: String,
    val color: Int, val description: String?, val videoIds: List<String>,
)

class Song(
    val videoId: String, val title: String, val artistIds: List<String>, val albumId: String,
    val durationSec: Int, val plays: Long, val lyrics: String?, val lrc: String?,
)

class Playlist(
    val id: String, val title: String, val author: String, val year: String, val color: Int,
    val moods: List<String>, val description: String?, val videoIds: List<String>,
)

class Mood(val title: String, val params: String, val group: String, val color: Int, val chip: Boolean)

class Filter(val label: String, val params: String, val kind: String)

class SpotifyEntry(val title: String, val artists: List<String>, val durationMs: Long)

class SpotifyList(val id: String, val name: String, val public: Boolean, val entries: List<SpotifyEntry>)

/** The whole catalogue, with lookups by id. */
class Catalogue(
    val artists: List<Artist>,
    val albums: List<Album>,
    val songs: List<Song>,
    val playlists: List<Playlist>,
    val moods: List<Mood>,
    val filters: List<Filter>,
    val spotify: List<SpotifyList>,
) {
    val artist = artists.associateBy { it.id }
    val album = albums.associateBy { it.id }
    val song = songs.associateBy { it.videoId }
    val playlist = playlists.associateBy { it.id }

    fun artistNames(s: Song): List<String> = s.artistIds.mapNotNull { artist[it]?.name }

    /** Artwork colour of an album, artist or playlist id. */
    fun colorOf(id: String): Int? = album[id]?.color ?: artist[id]?.color ?: playlist[id]?.color

    companion object {
        fun load(file: File): Catalogue {
            val root = Json.parseToJsonElement(file.readText()).jsonObject
            val artists = root.list("artists").map { Artist(it.s("id")!!, it.s("name")!!, color(it), it.s("description")) }
            val songs = mutableListOf<Song>()
            val albums = root.list("albums").map { a ->
                val artistIds = a.strings("artists")
                val tracks = a.list("tracks")
                for (t in tracks) {
                    val artistsOfTrack = t.strings("artists").ifEmpty { artistIds }
                    val (m, s) = t.s("duration")!!.split(":").map { it.toInt() }
                    songs += Song(
                        t.s("videoId")!!, t.s("title")!!, artistsOfTrack, a.s("id")!!, m * 60 + s,
                        t["plays"]?.jsonPrimitive?.longOrNull ?: 0L, t.s("lyrics"), t.s("lrc"),
                    )
                }
                Album(
                    a.s("id")!!, a.s("title")!!, artistIds, a.s("year")!!, a.s("type") ?: "Album", color(a),
                    a.s("description"), tracks.map { it.s("videoId")!! },
                )
            }
            val playlists = root.list("playlists").map {
                Playlist(
                    it.s("id")!!, it.s("title")!!, it.s("author")!!, it.s("year")!!, color(it), it.strings("moods"),
                    it.s("description"), it.strings("tracks"),
                )
            }
            val moods = root.list("moods").map {
                Mood(it.s("title")!!, it.s("params")!!, it.s("group")!!, color(it), it["chip"]?.jsonPrimitive?.booleanOrNull == true)
            }
            val filters = root.list("searchFilters").map { Filter(it.s("label")!!, it.s("params")!!, it.s("kind")!!) }
            val byId = songs.associateBy { it.videoId }
            val names = artists.associate { it.id to it.name }
            val spotify = root.list("spotifyPlaylists").map { p ->
                val entries = p.list("tracks").map { e ->
                    // An entry naming a catalogue song takes its title, artists and length from it.
                    e.s("videoId")?.let { byId.getValue(it) }
                        ?.let { s -> SpotifyEntry(s.title, s.artistIds.map { names.getValue(it) }, s.durationSec * 1000L) }
                        ?: SpotifyEntry(e.s("title")!!, e.strings("artists"), e["durationMs"]!!.jsonPrimitive.longOrNull!!)
                }
                SpotifyList(p.s("id")!!, p.s("name")!!, p["public"]?.jsonPrimitive?.booleanOrNull == true, entries)
            }
            return Catalogue(artists, albums, songs, playlists, moods, filters, spotify)
        }

        private fun JsonObject.s(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
        private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
        private fun JsonObject.strings(key: String): List<String> =
            (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        private fun color(o: JsonObject): Int = o.s("color")!!.removePrefix("#").toInt(16)
    }
}
