package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.auth.IdentityLookup
import dev.calnonex.offleash.core.auth.SessionValidation
import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.OffleashException
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.error.isAuthRefusal
import dev.calnonex.offleash.core.model.AccountIdentity
import dev.calnonex.offleash.core.model.AlbumPage
import dev.calnonex.offleash.core.model.ArtistPage
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.HomeFeed
import dev.calnonex.offleash.core.model.LyricsLine
import dev.calnonex.offleash.core.model.LyricsResult
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.core.model.PlaylistPage
import dev.calnonex.offleash.core.model.PlaylistSummary
import dev.calnonex.offleash.core.model.SearchFilter
import dev.calnonex.offleash.core.model.SearchResults
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.model.TrackContinuation
import dev.calnonex.offleash.core.parse.YoutubeiParsers
import dev.calnonex.offleash.core.parse.arr
import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.findAll
import dev.calnonex.offleash.core.parse.findFirst
import dev.calnonex.offleash.core.parse.largestThumbnailUrl
import dev.calnonex.offleash.core.parse.obj
import dev.calnonex.offleash.core.parse.str
import dev.calnonex.offleash.core.parse.textOf
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.core.playback.StreamResolver

import java.net.URLEncoder
import java.security.NoSuchAlgorithmException
import java.io.IOException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject


/**
 * Client for YouTube Music's internal InnerTube API.
 *
 * Every endpoint is "POST JSON context+body to `{path}` for a client context, optionally signed
 * with the session's auth headers or an OAuth bearer, then parse the response". Parsing is done by
 * [YoutubeiParsers]; this class owns the network calls through the injected [HttpTransport].
 *
 * Auth headers come fully formed from [AuthSession.headers]; this class never builds cookie
 * headers itself.
 */
class YoutubeiClient(
    private val transport: HttpTransport,
    /**
     * Best-effort trace of browse and account-menu attempts. Failures inside it are swallowed.
     */
    private val browseAttemptLog: ((String) -> Unit)? = null,
    /**
     * Supplies the visitor id for this session. When it yields nothing usable, anonymous
     * stream requests fall back to an id fetched via [fetchVisitorData] and cached.
     */
    private val visitorDataProvider: (() -> String?)? = null,
) {

    /**
     * How an OAuth request carries the visitor id: not at all, in the context and the
     * X-Goog-Visitor-Id header, or that plus the API format/client headers.
     */
    private enum class AuthShape { PLAIN, VISITOR, VISITOR_API }

    private data class BrowseConfig(
        val context: YoutubeiContext,
        val delegation: BrowseDelegation?,
        val shape: AuthShape = AuthShape.PLAIN,
    ) {
        /** Secret-safe label for diagnostics — names the config, never its token or header. */
        val label: String
            get() {
                // Example: a WEB_REMIX config with a pageId and the VISITOR_API shape is labelled
                // with its client name followed by "+brand+vd+api".
                val brand = if (delegation?.pageId != null) "+brand" else ""
                val tail = when (shape) {
                    AuthShape.PLAIN -> ""
                    AuthShape.VISITOR -> "+vd"
                    AuthShape.VISITOR_API -> "+vd+api"
                }
                return "${context.clientName}$brand$tail"
            }
    }

    // The last config to succeed is tried first on every later call.
    @Volatile private var browseWinner: BrowseConfig? = null

    // Anonymous visitor id, fetched lazily and reused across calls.
    @Volatile private var cachedAnonymousVisitorData: String? = null
    private val visitorCacheLock = Any()
    private val browseWinnerLock = Any()

    /** Home shelves, authenticated when [auth] is given. */
    fun home(auth: AuthSession? = null): List<Section> =
        browseSections("FEmusic_home", params = null, auth = auth)

    /**
     * Home as a [HomeFeed], optionally narrowed to a genre [chip].
     */
    fun homeFeed(auth: AuthSession? = null, chip: HomeChip? = null): HomeFeed {
        val root = postJson(
            "browse", YoutubeiContexts.WEB_REMIX,
            browseBody(chip?.browseId ?: "FEmusic_home", params = chip?.params, auth = auth),
            auth,
        )
        // Unlike home(), this keeps the chips and shape that parseHome reads, rather than only the
        // section list.
        return YoutubeiParsers.parseHome(root)
    }

    /** Charts shelves. */
    fun charts(): List<Section> = browseSections("FEmusic_charts", params = null, auth = null)

    /** The grouped mood & genre browse, each entry carrying the params that render its playlists. */
    fun moods(): List<MoodCategory> {
        val root = postJson(
            "browse", YoutubeiContexts.WEB_REMIX,
            browseBody("FEmusic_moods_and_genres", params = null, auth = null), auth = null,
        )
        return YoutubeiParsers.parseMoods(root)
    }

    /**
     * The mood/genre playlists for [category] — the category's browse re-rendered with its own params.
     */
    fun moodPlaylists(category: MoodCategory): List<Section> =
        browseSections(category.browseId, params = category.params, auth = null)

    /**
     * Search: a normal query, or — when [filter] has params — the same query narrowed to that
     * bucket. [SearchFilters.ALL] sends no params. Results carry the filter row and their
     * continuation so a further page loads through [searchContinuation].
     */
    fun search(query: String, filter: SearchFilter = SearchFilters.ALL): SearchResults {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("query", query)
            filter.params?.let { put("params", it) }
        }
        val root = postJson("search", YoutubeiContexts.WEB_REMIX, body, auth = null)
        // A page without filter pills gets the full set; otherwise ALL leads and replaces any
        // server copy of it.
        val parsed = YoutubeiParsers.parseSearch(root)
        // Server filters are matched to ALL by label only. For example, server pills [All, Songs]
        // become [SearchFilters.ALL, Songs], with the server's own All copy dropped.
        val filters = if (parsed.filters.isEmpty()) SearchFilters.ALL_FILTERS
        else listOf(SearchFilters.ALL) + parsed.filters.filter { it.label != SearchFilters.ALL.label }
        return SearchResults(parsed.sections, filters, parsed.continuation)
    }

    /** The next page of a playlist, from the continuation the previous page returned. */
    fun playlistContinuation(continuation: String, auth: AuthSession? = null): TrackContinuation {
        val body = buildJsonObject {
            put("context", contextJsonWithVisitor(YoutubeiContexts.WEB_REMIX.toJson(), auth))
            put("continuation", continuation)
        }
        val root = postJson("browse", YoutubeiContexts.WEB_REMIX, body, auth)
        return YoutubeiParsers.parsePlaylistContinuation(root)
    }

    /**
     * The next page of a search, from the continuation the previous page returned. Sends only the
     * context and the token.
     */
    fun searchContinuation(continuation: String): SearchResults {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("continuation", continuation)
        }
        val root = postJson("search", YoutubeiContexts.WEB_REMIX, body, auth = null)
        val parsed = YoutubeiParsers.parseSearch(root)
        // Same rule as search(): a continuation page without pills also reports the full default
        // filter set.
        val filters = if (parsed.filters.isEmpty()) SearchFilters.ALL_FILTERS
        else listOf(SearchFilters.ALL) + parsed.filters.filter { it.label != SearchFilters.ALL.label }
        return SearchResults(parsed.sections, filters, parsed.continuation)
    }

    /** A release (MPRE…), parsed into an [AlbumPage]. */
    fun album(browseId: String): AlbumPage =
        YoutubeiParsers.parseAlbum(
            postJson("browse", YoutubeiContexts.WEB_REMIX, browseBody(browseId, params = null, auth = null), auth = null),
            browseId = browseId,
        )

    /** An artist page, parsed into an [ArtistPage]. */
    fun artist(browseId: String): ArtistPage =
        YoutubeiParsers.parseArtist(
            postJson("browse", YoutubeiContexts.WEB_REMIX, browseBody(browseId, params = null, auth = null), auth = null),
        )

    /**
     * A playlist (VL…), parsed into a [PlaylistPage]. Pass [auth] to read a private liked /
     * library list.
     */
    fun playlist(browseId: String, params: String? = null, auth: AuthSession? = null): PlaylistPage =
        YoutubeiParsers.parsePlaylist(
            postJson("browse", YoutubeiContexts.WEB_REMIX, browseBody(browseId, params, auth), auth = auth),
            browseId = browseId,
        )

    /**
     * The account's Liked Music — the private `LM` system playlist (the `VLLM` browse).
     */
    fun likedSongs(auth: AuthSession): PlaylistPage = playlist(browseId = "VLLM", auth = auth)

    /**
     * The playlists in the account's library — the authenticated `FEmusic_liked_playlists`
     * browse. Empty when that shelf isn't present.
     */
    fun libraryPlaylists(auth: AuthSession): List<PlaylistSummary> =
        browseSections("FEmusic_liked_playlists", params = null, auth = auth)
            .flatMap { it.items }
            .filterIsInstance<FeedItem.OfPlaylist>()
            .map { it.playlist }

    /**
     * Related tracks for a seed video — the radio queue from the `next` endpoint at `RDAMVM<id>`.
     */
    fun related(videoId: String): List<Track> {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("videoId", videoId)
            // The radio playlist id is the seed prefixed, e.g. videoId "abc" → "RDAMVMabc".
            put("playlistId", "RDAMVM$videoId")
            put("isAudioOnly", true)
        }
        return YoutubeiParsers.parseNextTracks(postJson("next", YoutubeiContexts.WEB_REMIX, body, auth = null))
            .filter { it.videoId != videoId } // the radio can include the seed track itself
    }

    /**
     * Resolve the [StreamInfo] for [videoId] through [context] (iOS by default), without account
     * credentials. Contexts that need a visitor id send an anonymous one as `X-Goog-Visitor-Id`
     * and retry once with a freshly fetched id when the player refuses for auth reasons; any
     * other [PlayerRefused] propagates.
     */
    fun streamInfo(
        videoId: String,
        context: YoutubeiContext = YoutubeiContexts.IOS,
        quality: QualityPreference = QualityPreference.HIGH,
    ): StreamInfo {
        val body = buildJsonObject {
            put("context", context.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        if (!context.needsVisitorId) {
            return StreamResolver.resolve(postRaw("player", context, body, auth = null), quality)
        }
        var visitor: String? = anonymousVisitorData()
        var retried = false
        // This loop makes at most two attempts. The second happens only after an auth refusal and
        // uses a freshly fetched id. If that fetch yields nothing, the retry goes out with no
        // visitor header at all.
        while (true) {
            val headers = visitor?.let { mapOf("X-Goog-Visitor-Id" to it) } ?: emptyMap()
            try {
                return StreamResolver.resolve(postRaw("player", context, body, auth = null, extraHeaders = headers), quality)
            } catch (refused: PlayerRefused) {
                // A second refusal of any kind, or any non-auth refusal on the first attempt,
                // propagates unchanged.
                if (retried || !refused.isAuthRefusal) throw refused
                retried = true
                // This also overwrites the cached id, so later anonymous calls use the refreshed
                // value instead of the refused one.
                visitor = refreshAnonymousVisitorData()
            }
        }
    }

    /**
     * The visitor id to send on an anonymous stream request — the [visitorDataProvider] value when
     * present, else the cached anonymous id, fetched if needed. Null → no header.
     */
    private fun anonymousVisitorData(): String? {
        // A provider that throws or returns blank is treated as absent. It takes precedence over
        // the cache on every call, so the cache is consulted only when the provider gives nothing.
        runCatching { visitorDataProvider?.invoke() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        cachedAnonymousVisitorData?.let { return it }
        return refreshAnonymousVisitorData()
    }

    /** Fetch a fresh anonymous visitor id and cache it. */
    private fun refreshAnonymousVisitorData(): String? {
        val fresh = runCatching { fetchVisitorData() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        synchronized(visitorCacheLock) { cachedAnonymousVisitorData = fresh }
        return fresh
    }

    /**
     * Resolve [videoId] as [quality] through the WEB_REMIX client with the session's auth headers.
     */
    fun streamInfoAuthed(
        videoId: String,
        auth: AuthSession,
        quality: QualityPreference = QualityPreference.HIGH,
    ): StreamInfo {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        return StreamResolver.resolve(
            postRaw("player", YoutubeiContexts.WEB_REMIX, body, auth, extraHeaders = emptyMap()),
            quality,
        )
    }

    /**
     * Set a track's like state through the session — `like/like` to add, `like/removelike` to
     * remove. The videoId rides in the body `target`. A real write to the user's account.
     */
    fun setLike(videoId: String, auth: AuthSession, liked: Boolean) {
        val body = buildJsonObject {
            put("context", contextJsonWithVisitor(YoutubeiContexts.WEB_REMIX.toJson(), auth))
            putJsonObject("target") { put("videoId", videoId) }
        }
        // The response is still parsed, so an error envelope on a 200 throws a ContextRejected,
        // just as a 4xx does.
        postJson(if (liked) "like/like" else "like/removelike", YoutubeiContexts.WEB_REMIX, body, auth)
    }

    /**
     * Read a track's current server-side like state (`LIKE` / `INDIFFERENT` / `DISLIKE`) from
     * the authenticated `player` response. Null when the server omits it or sends another value.
     */
    fun likeStatus(videoId: String, auth: AuthSession): LikeStatus? {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        val root = postJson("player", YoutubeiContexts.WEB_REMIX, body, auth)
        // The top-level likeStatus is preferred over the one under videoDetails.
        val raw = root.str("likeStatus") ?: root.obj("videoDetails")?.str("likeStatus")
        return when (raw) {
            "LIKE" -> LikeStatus.LIKED
            "INDIFFERENT" -> LikeStatus.INDIFFERENT
            "DISLIKE" -> LikeStatus.DISLIKED
            else -> null
        }
    }

    /**
     * Fetch plain lyrics: resolve the Lyrics tab's browseId from the `next` response, then read the
     * description shelf of that browse. Any failure surfaces as [LyricsResult.Unavailable].
     */
    fun lyrics(videoId: String, auth: AuthSession? = null): LyricsResult {
        return try {
            val nextRoot = postJson(
                "next", YoutubeiContexts.WEB_REMIX,
                buildJsonObject {
                    put("context", contextJsonWithVisitor(YoutubeiContexts.WEB_REMIX.toJson(), auth))
                    put("videoId", videoId)
                },
                auth,
            )
            // A missing Lyrics tab or an empty shelf yields NO_LYRICS_REASON. A thrown error
            // yields the generic message instead, which lets callers tell "none offered" from
            // "couldn't fetch".
            val lyricsId = lyricsBrowseId(nextRoot)
                ?: return LyricsResult.Unavailable(NO_LYRICS_REASON)
            val browseRoot = postJson(
                "browse", YoutubeiContexts.WEB_REMIX,
                browseBody(lyricsId, params = null, auth = auth),
                auth,
            )
            val description = findFirst(browseRoot, "musicDescriptionShelfRenderer")
                ?.asObj()
                ?.obj("description")
                ?.let(::textOf)
                ?.takeIf { it.isNotBlank() }
                ?: return LyricsResult.Unavailable(NO_LYRICS_REASON)

            // One text block: split into lines, dropping leading and trailing blank lines.
            val lines = description.lines().map { it.trimEnd('\r') }
                .dropWhile { it.isBlank() }
                .dropLastWhile { it.isBlank() }
                .map { text -> LyricsLine(text = text) }
            if (lines.isEmpty()) LyricsResult.Unavailable(NO_LYRICS_REASON)
            else LyricsResult.Found(lines, source = "YouTube Music")
        } catch (_: OffleashException) {
            LyricsResult.Unavailable("Lyrics are unavailable for this track.")
        } catch (_: Exception) {
            // Network failure or malformed response — fail quiet.
            LyricsResult.Unavailable("Lyrics are unavailable for this track.")
        }
    }

    /**
     * Fetch SYNCED lyrics — per-line start times — from LRCLIB, or null when the catalogue
     * has no synced version of the track. Fail-quiet: any transport failure, miss, or
     * unparseable body returns null.
     */
    fun syncedLyrics(title: String, artist: String, durationSeconds: Int?): List<LyricsLine>? {
        val query = buildString {
            append("track_name=").append(urlEncode(title))
            append("&artist_name=").append(urlEncode(artist))
            // Duration is sent only when known; without it the lookup is by title and artist
            // alone.
            if (durationSeconds != null) append("&duration=").append(durationSeconds)
        }
        val response = try {
            transport.get("$LRCLIB_GET_URL?$query", emptyMap())
        } catch (_: Exception) {
            return null
        }
        // Any non-200, including a catalogue miss, yields null rather than an error.
        if (response.status != 200) return null
        val root = try {
            Json.parseToJsonElement(response.body).asObj()
        } catch (_: Exception) {
            return null
        } catch (_: Throwable) {
            return null
        } ?: return null
        // A blank or absent syncedLyrics yields null, as does LRC with no parseable stamp.
        val lrc = root.str("syncedLyrics")?.takeIf { it.isNotBlank() } ?: return null
        val lines = parseLrc(lrc)
        return lines.takeIf { it.isNotEmpty() }
    }

    /** The `browseId` of the Lyrics tab on the `next` response, if the track has one. */
    private fun lyricsBrowseId(nextRoot: JsonObject): String? =
        findAll(nextRoot, "tabRenderer")
            .mapNotNull { it.asObj() }
            .firstOrNull { it.str("title")?.trim() == "Lyrics" }
            ?.let { tab ->
                tab.obj("endpoint")?.obj("browseEndpoint")?.str("browseId")
                    ?: tab.obj("navigationEndpoint")?.obj("browseEndpoint")?.str("browseId")
            }

    /** URL-form encoding for the LRCLIB query values (track/artist names). */
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Parse LRC text into lines with millisecond timestamps. A line may carry several
     * `[m:ss.xx]` stamps and expands to one [LyricsLine] per stamp; lines without a stamp are
     * dropped. An `[offset:±ms]` tag is added to every stamp. The original LRC order is kept.
     */
    private fun parseLrc(lrc: String): List<LyricsLine> {
        // Only the first offset tag in the whole file counts, and it is added to every stamp as
        // written. For example, [offset:+500] moves [00:10.00] to 10500 ms. With no tag, or one
        // that doesn't parse as a Long, the offset is 0.
        val offset = LRC_OFFSET_REGEX.find(lrc)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val lines = ArrayList<LyricsLine>()
        for (raw in lrc.lines()) {
            val stamps = LRC_TIMESTAMP_REGEX.findAll(raw).toList()
            // A line needs at least one stamp that matches the regex to be kept. Header tags such
            // as [ar:…] and [offset:…] never match, so they are dropped here.
            if (stamps.isEmpty()) continue
            // Every stamp on a line shares the text left after all stamps are removed. For
            // example, "[00:12.00][01:30.00]Chorus" yields two lines, at 12000 and 90000 ms, both
            // reading "Chorus".
            val text = raw.replace(LRC_TIMESTAMP_REGEX, "").trim()
            for (stamp in stamps) {
                val minutes = stamp.groupValues[1].toLongOrNull() ?: continue
                val seconds = stamp.groupValues[2].toLongOrNull() ?: continue
                // The fraction's first three digits, right-padded, are milliseconds
                // (".5" and ".500" are half a second).
                val millis = stamp.groupValues[3].let { frac ->
                    if (frac.isEmpty()) 0L else frac.take(3).padEnd(3, '0').toLong()
                }
                // Total milliseconds are ((minutes × 60 + seconds) × 1000 + millis) + offset, each
                // step overflow-checked. For example, [01:02.5] with [offset:-1000] gives (62 ×
                // 1000 + 500) − 1000 = 61500 ms.
                val stampMs = try {
                    Math.addExact(
                        Math.addExact(Math.multiplyExact(Math.addExact(Math.multiplyExact(minutes, 60L), seconds), 1000L), millis),
                        offset,
                    )
                } catch (_: ArithmeticException) {
                    // Overflowing timestamps are skipped.
                    continue
                }
                // A negative offset can push early stamps below zero; clamp at the track start.
                lines.add(LyricsLine(text = text, startMs = stampMs.coerceAtLeast(0L)))
            }
        }
        return lines
    }

    // ───── account identities and OAuth-mode methods ──────────

    /**
     * The accounts and brands on the cookie session, read from the account switcher endpoint.
     * 401/403 → [IdentityLookup.Rejected]; other failures → [IdentityLookup.Failed].
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun accountIdentities(auth: AuthSession): IdentityLookup {
        // auth.headers is given the switcher origin here. The User-Agent and Accept entries come
        // after it, so they override any same-named session header.
        val headers = auth.headers(nowEpochSeconds(), ACCOUNT_SWITCHER_ORIGIN) + mapOf(
            "User-Agent" to YoutubeiContexts.WEB_REMIX.userAgent,
            "Accept" to "application/json",
        )
        val response = try {
            transport.get(ACCOUNT_SWITCHER_URL, headers)
        } catch (e: Exception) {
            return IdentityLookup.Failed("transport: ${e.javaClass.simpleName}")
        }
        // Only 401 and 403 count as a rejection. Every other non-200, and any transport exception,
        // is a Failed result carrying just the status or the exception's class name.
        if (response.status == 401 || response.status == 403) return IdentityLookup.Rejected(response.status)
        if (response.status != 200) return IdentityLookup.Failed("HTTP ${response.status}")

        val root = try {
            Json.parseToJsonElement(stripXssiPrefix(response.body))
        } catch (e: Exception) {
            return IdentityLookup.Failed("account response was not valid JSON (${e.javaClass.simpleName})")
        } catch (e: Throwable) {
            return IdentityLookup.Failed("account response was not valid JSON (${e.javaClass.simpleName})")
        }
        val identities = try {
            parseSwitcherIdentities(root)
        } catch (e: Throwable) {
            return IdentityLookup.Failed(
                "account response couldn't be read (${e.javaClass.simpleName}) — shape: ${switcherShapeSummary(root)}",
            )
        }
        return IdentityLookup.Found(identities, switcherShapeSummary(root))
    }

    /** Secret-safe shape trace of a switcher response — top-level keys and match counts only. */
    private fun switcherShapeSummary(root: JsonElement): String = try {
        val keys = root.asObj()?.keys?.joinToString(", ") ?: "not an object"
        "top-level keys [$keys], " +
            "${findAll(root, "accountSectionListRenderer").size} account section(s), " +
            "${findAll(root, "accountItem").size} identity item(s)"
    } catch (e: Throwable) {
        "unavailable (${e.javaClass.simpleName})"
    }

    /**
     * The OAuth credential's own signed-in identity — name / email / avatar from the OpenID
     * `userinfo` endpoint. `Found(listOf(identity))` on a usable reply; `Found(emptyList(), …)`
     * when neither name nor email is present; `Rejected(401/403)`; `Failed` otherwise. Never logs
     * the token or any userinfo value.
     */
    fun oauthIdentity(bearerToken: String): IdentityLookup {
        val userinfo = try {
            transport.get(
                "https://openidconnect.googleapis.com/v1/userinfo",
                mapOf(
                    "Authorization" to "Bearer $bearerToken",
                    "Accept" to "application/json",
                ),
            )
        } catch (e: Exception) {
            return IdentityLookup.Failed("transport: ${e.javaClass.simpleName}")
        }
        if (userinfo.status == 401 || userinfo.status == 403) return IdentityLookup.Rejected(userinfo.status)
        if (userinfo.status != 200) return IdentityLookup.Failed("HTTP ${userinfo.status}")

        val root = try {
            Json.parseToJsonElement(stripXssiPrefix(userinfo.body)).asObj()
                ?: return IdentityLookup.Failed("userinfo response was not a JSON object")
        } catch (e: Exception) {
            return IdentityLookup.Failed("userinfo response was not valid JSON (${e.javaClass.simpleName})")
        } catch (e: Throwable) {
            return IdentityLookup.Failed("userinfo response was not valid JSON (${e.javaClass.simpleName})")
        }
        val name = root.str("name")
        val email = root.str("email")
        // Nothing displayable: an empty result rather than a placeholder identity.
        if (name.isNullOrBlank() && email.isNullOrBlank()) {
            return IdentityLookup.Found(emptyList(), userinfoShapeSummary(root))
        }
        val identity = AccountIdentity(
            name = name.orEmpty(),
            email = email,
            avatarUrl = root.str("picture"),
            // One credential, one identity, active.
            authUser = 0,
            pageId = null,
            isSelected = true,
        )
        return IdentityLookup.Found(listOf(identity), userinfoShapeSummary(root))
    }

    /** Secret-safe `userinfo` shape trace — the field KEYS only, never any value. */
    private fun userinfoShapeSummary(root: JsonObject): String =
        "userinfo keys [${root.keys.joinToString(", ")}]"

    /**
     * The accounts and brands behind an OAuth bearer, read from `account/account_menu` on
     * WEB_REMIX. The visitor id, when known, rides both in the context and as a header.
     */
    fun accountIdentitiesOAuth(bearerToken: String): IdentityLookup {
        val cachedVisitor = currentVisitorData()
        val webVisitorContext = YoutubeiContexts.WEB_REMIX.toJson().let { base ->
            if (cachedVisitor == null || base.containsKey("visitorData")) {
                base
            } else {
                JsonObject(base + ("visitorData" to JsonPrimitive(cachedVisitor)))
            }
        }
        val body = buildJsonObject {
            put("context", webVisitorContext)
        }
        // This config is used only to label trace lines; the request itself goes through
        // postJsonOAuth directly, not the browse cascade.
        val accountMenuConfig = BrowseConfig(
            YoutubeiContexts.WEB_REMIX,
            delegation = null,
            shape = AuthShape.PLAIN,
        )
        val root = try {
            postJsonOAuth(
                "account/account_menu", YoutubeiContexts.WEB_REMIX, body,
                bearerToken, visitorData = cachedVisitor,
            )
        } catch (e: ContextRejected) {
            val accountRejectionLog =
                "refused http=${e.httpStatus ?: "?"} status=${e.serverStatus ?: "?"} reason=${e.serverReason ?: "?"}"
            logBrowseAttempt("account_menu", accountMenuConfig, accountRejectionLog)
            // An error envelope on a 200 arrives with a null httpStatus, giving code −1 and the
            // result "account menu refused (HTTP -1)". Only an actual 401 or 403 maps to Rejected.
            val code = e.httpStatus ?: -1
            return if (code == 401 || code == 403) IdentityLookup.Rejected(code)
            else IdentityLookup.Failed("account menu refused (HTTP $code)")
        } catch (e: NetworkFailure) {
            logBrowseAttempt("account_menu", accountMenuConfig, "failed ${e.javaClass.simpleName}")
            return IdentityLookup.Failed("account menu unreachable")
        } catch (e: OffleashException) {
            logBrowseAttempt("account_menu", accountMenuConfig, "failed ${e.javaClass.simpleName}")
            return IdentityLookup.Failed("account menu failed (${e.javaClass.simpleName})")
        }
        val found = try {
            IdentityLookup.Found(parseSwitcherIdentities(root), switcherShapeSummary(root))
        } catch (e: Throwable) {
            logBrowseAttempt("account_menu", accountMenuConfig, "failed ${e.javaClass.simpleName}")
            return IdentityLookup.Failed("account menu unreadable (${e.javaClass.simpleName})")
        }
        val identities = found.identities
        logBrowseAttempt(
            "account_menu", accountMenuConfig,
            "ok identities=${identities.size} brand=${if (identities.any { it.pageId != null }) "yes" else "no"}",
        )
        return found
    }

    /**
     * Home feed over OAuth. [chip] selects a genre browseId and its params, or null for the bare
     * `FEmusic_home`. [delegation] scopes the request to a brand; null sends no brand headers.
     */
    fun homeFeedOAuth(
        bearerToken: String,
        chip: HomeChip? = null,
        delegation: BrowseDelegation? = null,
    ): HomeFeed {
        val browseId = chip?.browseId ?: "FEmusic_home"
        val root = browseOAuth(browseId, bearerToken, delegation) { config, visitorData ->
            postJsonOAuth(
                "browse", config.context,
                browseBodyFor(config, browseId, params = chip?.params, visitorData),
                bearerToken, config.delegation, shapeVisitorData(config, visitorData),
                apiFormatHeaders = config.shape == AuthShape.VISITOR_API,
            )
        }
        return YoutubeiParsers.parseHome(root)
    }

    /**
     * The playlists in the library over OAuth, scoped to [delegation] when given.
     */
    fun libraryPlaylistsOAuth(
        bearerToken: String,
        delegation: BrowseDelegation? = null,
    ): List<PlaylistSummary> =
        browseSectionsOAuth("FEmusic_liked_playlists", bearerToken, params = null, delegation)
            .flatMap { it.items }
            .filterIsInstance<FeedItem.OfPlaylist>()
            .map { it.playlist }

    /** The account's Liked Music (`VLLM`) over OAuth. */
    fun likedSongsOAuth(
        bearerToken: String,
        delegation: BrowseDelegation? = null,
    ): PlaylistPage = playlistOAuth(bearerToken, "VLLM", delegation = delegation)

    /**
     * The next page of a playlist over OAuth, through the same config cascade as the other
     * OAuth browses.
     */
    fun playlistContinuationOAuth(
        bearerToken: String,
        continuation: String,
        delegation: BrowseDelegation? = null,
    ): TrackContinuation {
        val root = browseOAuth("continuation", bearerToken, delegation) { config, visitorData ->
            val body = buildJsonObject {
                put("context", config.contextWithVisitor(visitorData))
                put("continuation", continuation)
            }
            postJsonOAuth(
                "browse", config.context, body, bearerToken, config.delegation,
                shapeVisitorData(config, visitorData),
                apiFormatHeaders = config.shape == AuthShape.VISITOR_API,
            )
        }
        return YoutubeiParsers.parsePlaylistContinuation(root)
    }

    /**
     * A playlist — or, with [browseId] `VLLM`, the liked-music list — over OAuth. [params]
     * is sent with the browse when given; [delegation] scopes the request to a brand.
     */
    fun playlistOAuth(
        bearerToken: String,
        browseId: String,
        params: String? = null,
        delegation: BrowseDelegation? = null,
    ): PlaylistPage {
        val root = browseOAuth(browseId, bearerToken, delegation) { config, visitorData ->
            postJsonOAuth(
                "browse", config.context,
                browseBodyFor(config, browseId, params, visitorData), bearerToken, config.delegation,
                shapeVisitorData(config, visitorData),
                apiFormatHeaders = config.shape == AuthShape.VISITOR_API,
            )
        }
        return YoutubeiParsers.parsePlaylist(root, browseId = browseId)
    }

    /**
     * Stream info over OAuth, capped to [quality], through the ANDROID_MUSIC client with the
     * bearer alone.
     */
    fun streamInfoOAuth(
        videoId: String,
        bearerToken: String,
        quality: QualityPreference = QualityPreference.HIGH,
    ): StreamInfo {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.ANDROID_MUSIC.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        // No brand/page or visitor headers; the bearer alone.
        return StreamResolver.resolve(
            postRawOAuth("player", YoutubeiContexts.ANDROID_MUSIC, body, bearerToken),
            quality,
        )
    }

    /**
     * Set like state over OAuth (`like/like` / `like/removelike`, body `target.videoId`, as the
     * cookie [setLike]). No brand/page or visitor headers. A write to the user's library.
     */
    fun setLikeOAuth(videoId: String, bearerToken: String, liked: Boolean) {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.ANDROID_MUSIC.toJson())
            putJsonObject("target") { put("videoId", videoId) }
        }
        // The parsed root is discarded, but parsing still turns an error envelope into a
        // ContextRejected.
        postJsonOAuth(
            if (liked) "like/like" else "like/removelike",
            YoutubeiContexts.ANDROID_MUSIC, body, bearerToken, visitorData = null,
        )
    }

    /** Current server-side like state over OAuth, read from the `player` root — same as the cookie path. */
    fun likeStatusOAuth(videoId: String, bearerToken: String): LikeStatus? {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.ANDROID_MUSIC.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        val root = postJsonOAuth("player", YoutubeiContexts.ANDROID_MUSIC, body, bearerToken, null, visitorData = null)
        val raw = root.str("likeStatus") ?: root.obj("videoDetails")?.str("likeStatus")
        return when (raw) {
            "LIKE" -> LikeStatus.LIKED
            "INDIFFERENT" -> LikeStatus.INDIFFERENT
            "DISLIKE" -> LikeStatus.DISLIKED
            else -> null
        }
    }

    /**
     * Browse [browseId] and parse its shelves over OAuth — the OAuth twin of [browseSections].
     */
    private fun browseSectionsOAuth(
        browseId: String,
        bearerToken: String,
        params: String? = null,
        delegation: BrowseDelegation? = null,
    ): List<Section> {
        val root = browseOAuth(browseId, bearerToken, delegation) { config, visitorData ->
            postJsonOAuth(
                "browse", config.context,
                browseBodyFor(config, browseId, params, visitorData), bearerToken, config.delegation,
                shapeVisitorData(config, visitorData),
                apiFormatHeaders = config.shape == AuthShape.VISITOR_API,
            )
        }
        return YoutubeiParsers.parseSections(root)
    }

    // ───── OAuth browse cascade helpers ──────────

    /**
     * The configs to try, in order: visitor-carrying shapes first when a visitor id is known
     * (delegated, then undelegated), then the plain shapes. The last winning config, if among
     * them, moves to the front.
     */
    private fun orderedBrowseConfigs(
        delegation: BrowseDelegation?,
        visitorData: String?,
    ): List<BrowseConfig> {
        // With a visitor id and a delegation this builds 12 configs. With a visitor id and no
        // delegation, the delegated and undelegated plain entries are equal, so distinct() leaves
        // 4 visitor configs plus 2 plain. With neither, it leaves only the 2 plain configs.
        val configs = buildList {
            if (visitorData != null) {
                add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation, AuthShape.VISITOR))
                add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation, AuthShape.VISITOR))
                add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation, AuthShape.VISITOR_API))
                add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation, AuthShape.VISITOR_API))
                if (delegation != null) {
                    add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation = null, shape = AuthShape.VISITOR))
                    add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation = null, shape = AuthShape.VISITOR))
                    add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation = null, shape = AuthShape.VISITOR_API))
                    add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation = null, shape = AuthShape.VISITOR_API))
                }
            }
            add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation, AuthShape.PLAIN))
            add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation = null, shape = AuthShape.PLAIN))
            add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation, AuthShape.PLAIN))
            add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation = null, shape = AuthShape.PLAIN))
        }.distinct()
        // The winner is shared across all OAuth surfaces and delegations. Config equality includes
        // context, delegation and shape, so a winner recorded under another brand is absent from
        // this list and is ignored.
        val cachedWinner = browseWinner ?: return configs
        // Only a winner that belongs to this call's ladder is promoted.
        return if (configs.contains(cachedWinner)) listOf(cachedWinner) + configs.minus(cachedWinner) else configs
    }

    /** The session's visitor id from the optional provider; null when absent or when it throws. */
    private fun currentVisitorData(): String? =
        runCatching { visitorDataProvider?.invoke() }.getOrNull()

    /** The config's context, carrying the visitor id when its shape sends one and the context has none. */
    private fun BrowseConfig.contextWithVisitor(visitorData: String?): JsonObject {
        // The delegation goes into the context JSON as well as the headers, so an undelegated
        // fallback config drops it from both places.
        val base = context.toJson(delegation)
        val visitor = shapeVisitorData(this, visitorData) ?: return base
        // An existing visitorData in the context is left untouched.
        if (base.containsKey("visitorData")) return base
        return JsonObject(base + ("visitorData" to JsonPrimitive(visitor)))
    }

    /**
     * The visitor id a config sends: none for [AuthShape.PLAIN], [visitorData] otherwise.
     */
    private fun shapeVisitorData(config: BrowseConfig, visitorData: String?): String? =
        if (config.shape == AuthShape.PLAIN) null else visitorData

    /**
     * Try [call] under each config from [orderedBrowseConfigs] until one succeeds, remembering the
     * winner. When all fail, throws the first refusal, else the first failure.
     */
    private fun browseOAuth(
        surface: String,
        bearerToken: String,
        delegation: BrowseDelegation?,
        call: (BrowseConfig, visitorData: String?) -> JsonObject,
    ): JsonObject {
        val visitorData = currentVisitorData()
        // Booleans only — never the token or the visitor id itself.
        logBrowseState(surface, delegation, visitorData)
        var lastRefusal: ContextRejected? = null
        var lastFailure: OffleashException? = null
        // Each config is a separate request. A success returns at once, so later configs are never
        // tried after a winner.
        for (config in orderedBrowseConfigs(delegation, visitorData)) {
            try {
                val root = call(config, visitorData)
                // Written under the lock but read without it. Concurrent calls can each record a
                // different winner, and the last write wins.
                synchronized(browseWinnerLock) { browseWinner = config }
                logBrowseAttempt(surface, config, "ok")
                return root
            } catch (e: ContextRejected) {
                val status = "refused http=${e.httpStatus ?: "?"} status=${e.serverStatus ?: "?"} reason=${e.serverReason ?: "?"}"
                logBrowseAttempt(surface, config, status)
                if (lastRefusal == null) lastRefusal = e
                if (lastFailure == null) lastFailure = e
            } catch (e: OffleashException) {
                logBrowseAttempt(surface, config, "failed ${e.javaClass.simpleName}")
                if (lastFailure == null) lastFailure = e
            }
        }
        // The first refusal is preferred over any failure, even an earlier one, so a 4xx from one
        // config is reported ahead of an unreachable network on another. A refusal also fills
        // lastFailure, so that slot holds whichever error came first.
        throw lastRefusal ?: lastFailure
            ?: ParseFailure("browse cascade for '$surface' made no attempt")
    }

    /** Best-effort attempt trace; a logger fault is swallowed. */
    private fun logBrowseAttempt(surface: String, config: BrowseConfig, outcome: String) {
        val log = browseAttemptLog ?: return
        // A throwing logger never fails the request.
        runCatching { log("surface=$surface config=${config.label} outcome=$outcome") }
    }

    /** Best-effort request-state trace; a logger fault is swallowed. */
    private fun logBrowseState(surface: String, delegation: BrowseDelegation?, visitorData: String?) {
        val log = browseAttemptLog ?: return
        val delegated = if (delegation == null) "no" else "yes"
        val embedded = if (visitorData == null) "no" else "yes"
        runCatching { log("surface=$surface state delegation=$delegated visitor=$embedded") }
    }

    /**
     * A `browse` body for [config], its context carrying [visitorData] when the config's shape
     * sends one.
     */
    private fun browseBodyFor(
        config: BrowseConfig,
        browseId: String,
        params: String?,
        visitorData: String?,
    ) = buildJsonObject {
        put("context", config.contextWithVisitor(visitorData))
        put("browseId", browseId)
        if (params != null) put("params", params)
    }

    /**
     * POST [body] with bearer auth and parse the JSON root; failures map to secret-safe typed
     * exceptions (see [postRawOAuth] and [parseJsonObject]).
     */
    private fun postJsonOAuth(
        path: String,
        context: YoutubeiContext,
        body: JsonObject,
        bearerToken: String,
        delegation: BrowseDelegation? = null,
        visitorData: String? = null,
        apiFormatHeaders: Boolean = false,
    ): JsonObject = parseJsonObject(
        postRawOAuth(
            path, context, body, bearerToken, delegation, visitorData,
            apiFormatHeaders = apiFormatHeaders,
        ),
        path,
    )

    /** Parse a JSON root and fold an `error` envelope into a [ContextRejected]. */
    private fun parseJsonObject(raw: String, path: String): JsonObject {
        val parsed = try {
            Json.parseToJsonElement(raw).asObj()
        } catch (e: Exception) {
            throw ParseFailure("response for '$path' was not valid JSON (${e.javaClass.simpleName})")
        } catch (e: Throwable) {
            throw ParseFailure("response for '$path' could not be read (${e.javaClass.simpleName})")
        } ?: throw ParseFailure("response for '$path' was not a JSON object")

        // A 200 can still carry an error envelope — fold it into the same refusal a 4xx produces.
        parsed.obj("error")?.let { errorObj ->
            throw ContextRejected(
                errorObj.str("message") ?: "unknown server error",
                serverStatus = errorObj.str("status"),
                serverReason = firstErrorReason(errorObj),
            )
        }
        return parsed
    }

    /**
     * POST with bearer auth and return the raw body. Adds brand headers for [delegation], the
     * visitor id header for [visitorData], and the API format/client headers when
     * [apiFormatHeaders]. 429 and non-4xx failures → [NetworkFailure]; other 4xx → [ContextRejected].
     * The request body is never echoed in an error.
     */
    private fun postRawOAuth(
        path: String,
        context: YoutubeiContext,
        body: JsonObject,
        bearerToken: String,
        delegation: BrowseDelegation? = null,
        visitorData: String? = null,
        apiFormatHeaders: Boolean = false,
    ): String {
        // The Authorization entry replaces any same-named context header. The brand, visitor and
        // API headers are added after it, so they override context headers too.
        var headers = context.headers() + ("Authorization" to "Bearer $bearerToken")
        if (delegation != null) {
            headers += "X-Goog-AuthUser" to delegation.authUser.toString()
            delegation.pageId?.let { headers += "X-Goog-PageId" to it }
        }
        visitorData?.let { headers += "X-Goog-Visitor-Id" to it }
        if (apiFormatHeaders) {
            headers += "X-Goog-Api-Format-Version" to "1"
            headers += "X-YouTube-Client-Name" to context.clientName
            headers += "X-YouTube-Client-Version" to context.clientVersion
        }

        val response = try {
            transport.post(context.endpointUrl(path), headers, body.toString())
        } catch (e: OffleashException) {
            throw e
        } catch (e: Exception) {
            throw NetworkFailure(e.javaClass.simpleName)
        }

        if (response.status != 200) {
            val err = parseServerError(response.body)
            val message = err.message ?: "HTTP ${response.status}"
            throw when (response.status) {
                429 -> NetworkFailure(message)
                in 400..499 -> ContextRejected(message, response.status, err.status, err.reason)
                else -> NetworkFailure(message)
            }
        }
        return response.body
    }

    // ───── private plumbing ──────────────────────────────────────────────

    private fun browseSections(
        browseId: String,
        params: String? = null,
        auth: AuthSession? = null,
    ): List<Section> {
        val root = postJson(
            "browse", YoutubeiContexts.WEB_REMIX,
            browseBody(browseId, params, auth), auth,
        )
        return YoutubeiParsers.parseSections(root)
    }

    private fun browseBody(browseId: String, params: String? = null, auth: AuthSession? = null) = buildJsonObject {
        put("context", contextJsonWithVisitor(YoutubeiContexts.WEB_REMIX.toJson(), auth))
        put("browseId", browseId)
        // Without params the key is omitted rather than sent empty.
        if (params != null) put("params", params)
    }

    /**
     * POST JSON and parse the response root, mapping failures to secret-safe exceptions. The
     * session's visitor data is stamped into the context before send.
     */
    private fun postJson(
        path: String,
        context: YoutubeiContext,
        body: JsonObject,
        auth: AuthSession? = null,
    ): JsonObject = parseJsonObject(postRaw(path, context, body, auth), path)

    /**
     * POST the body and return the raw response body, mapping every HTTP failure to a secret-safe
     * exception (body not echoed). Without [auth] only the context headers and [extraHeaders] are sent.
     */
    private fun postRaw(
        path: String,
        context: YoutubeiContext,
        body: JsonObject,
        auth: AuthSession? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): String {
        // Later maps win on a key clash: extraHeaders override the session's auth headers, which
        // override the context's own headers.
        val headers = context.headers() + auth?.headers(nowEpochSeconds()).orEmpty() + extraHeaders
        // The visitor stamp is idempotent. Bodies built by browseBody already carry it, so this is
        // a no-op for them. Anonymous calls, where auth is null, are never stamped, and streamInfo
        // sends its id only as a header.
        val bodyWithVisitor = bodyWithVisitorData(body, auth)

        val response = try {
            transport.post(context.endpointUrl(path), headers, bodyWithVisitor.toString())
        } catch (e: OffleashException) {
            // Typed exceptions from the transport pass through unchanged. Any other exception
            // becomes a NetworkFailure carrying only its class name, so its message never reaches
            // callers.
            throw e
        } catch (e: Exception) {
            throw NetworkFailure(e.javaClass.simpleName)
        }

        if (response.status != 200) {
            // 429 stays retryable; other 4xx is a refusal.
            val err = parseServerError(response.body)
            val message = err.message ?: "HTTP ${response.status}"
            // Any status other than 200 fails, including other 2xx and 3xx. Only 400–499 other
            // than 429 becomes a ContextRejected; 429 and everything else become a NetworkFailure.
            throw when (response.status) {
                429 -> NetworkFailure(message)
                in 400..499 -> ContextRejected(message, response.status, err.status, err.reason)
                else -> NetworkFailure(message)
            }
        }
        return response.body
    }

    /**
     * Stamp the session's `visitorData` into the body's `context` when present and the context has
     * none. A body without a `context` object is returned unchanged.
     */
    private fun bodyWithVisitorData(body: JsonObject, auth: AuthSession?): JsonObject {
        val visitor = auth?.visitorData ?: return body
        val context = body["context"]?.asObj() ?: return body
        // An existing visitorData always wins; the session's value never replaces it.
        if (context.containsKey("visitorData")) return body
        val contextWithVisitor = JsonObject(context + ("visitorData" to JsonPrimitive(visitor)))
        return JsonObject(body + ("context" to contextWithVisitor))
    }

    /** Stamp the session's [AuthSession.visitorData] into a request context, once. A no-op when absent. */
    private fun contextJsonWithVisitor(context: JsonObject, auth: AuthSession?): JsonObject {
        val visitor = auth?.visitorData ?: return context
        if (context.containsKey("visitorData")) return context
        return JsonObject(context + ("visitorData" to JsonPrimitive(visitor)))
    }

    /**
     * Strip the `)]}'` XSSI preamble from a response body before JSON-parse: drop through the
     * first newline, or the four preamble characters when there is none. Bodies without the
     * preamble pass through unchanged.
     */
    private fun stripXssiPrefix(body: String): String {
        val trimmedLeading = body.trimStart()
        // Leading whitespace before the preamble is tolerated, but a body without the preamble is
        // returned as given, untrimmed. For example, ")]}'\n{\"a\":1}" becomes "{\"a\":1}", and
        // ")]}'{\"a\":1}" becomes "{\"a\":1}".
        if (!trimmedLeading.startsWith(")]}'")) return body
        val newlineIndex = trimmedLeading.indexOf('\n')
        return if (newlineIndex >= 0) {
            trimmedLeading.substring(newlineIndex + 1)
        } else {
            trimmedLeading.substring(")]}'".length)
        }
    }

    /**
     * Whole seconds since the epoch, as AuthSession.headers takes them, not milliseconds.
     */
    private fun nowEpochSeconds(): Long = System.currentTimeMillis() / 1000

    /** Best-effort pull of `error.message` from a body; null if unparseable. */
    private fun extractErrorMessage(body: String): String? = try {
        Json.parseToJsonElement(body).asObj().obj("error")?.str("message")
    } catch (_: Throwable) {
        null
    }

    /**
     * The `error` object's message, status and first reason; all null when the body can't be
     * parsed.
     */
    private fun parseServerError(body: String): ServerError {
        val err = try {
            Json.parseToJsonElement(body).asObj().obj("error")
        } catch (_: Throwable) {
            null
        }
        return ServerError(
            message = err?.str("message"),
            status = err?.str("status"),
            reason = firstErrorReason(err),
        )
    }

    /** The `errors[0].reason` of a server `error` object, if any. */
    private fun firstErrorReason(error: JsonObject?): String? {
        val errors = error.arr("errors") ?: return null
        if (errors.isEmpty()) return null
        // Only the first entry counts. For example, errors [{reason:"a"},{reason:"b"}] gives "a".
        // An empty array or a missing errors key gives null.
        return errors[0].asObj().str("reason")
    }

    /** Fields of a server `error` object, each independently nullable. */
    private data class ServerError(
        val message: String?,
        val status: String?,
        val reason: String?,
    )

    /**
     * Parse switcher / account-menu JSON into [AccountIdentity]s, skipping nameless items. Each
     * item gets its section's email, its page id and `authuser` index from the supported tokens
     * (the section position when no index is found), and its `isSelected` flag. When no item is
     * selected, the first one is marked selected.
     */
    private fun parseSwitcherIdentities(root: JsonElement): List<AccountIdentity> {
        val identities = ArrayList<AccountIdentity>()
        /**
         * A section's position is the fallback account index. For example, an item in the second
         * section whose signinUrl has no authuser gets index 1.
         */
        for ((sectionIndex, section) in findAll(root, "accountSectionListRenderer").withIndex()) {
            val sectionObj = section.asObj() ?: continue
            val sectionEmailHeader = sectionObj.obj("header")?.obj("googleAccountHeaderRenderer")
            // Header is a Text (simpleText / runs), not always a bare string — use textOf, not str.
            val accountEmail = sectionEmailHeader?.get("email")?.let(::textOf)
                ?: findFirst(sectionObj, "accountItemSectionHeaderRenderer")
                    ?.asObj()?.get("title")?.let(::textOf)
            for (accountItem in findAll(sectionObj, "accountItem")) {
                val item = accountItem.asObj() ?: continue
                // Items without an accountName are skipped entirely, so they don't count toward
                // the selection fallback below.
                val name = item["accountName"]?.let(::textOf) ?: continue
                val avatarUrl = item.obj("accountPhoto")
                    ?.arr("thumbnails")
                    ?.let(::largestThumbnailUrl)
                // A missing or non-boolean isSelected reads as false.
                val isSelected = item["isSelected"]?.let { (it as? JsonPrimitive)?.booleanOrNull } ?: false
                val tokens = item.obj("serviceEndpoint")
                    ?.obj("selectActiveIdentityEndpoint")
                    ?.arr("supportedTokens")
                var pageId: String? = null
                var index: Int? = null
                // When several tokens carry a pageId or an authuser, the last one read wins.
                for (tokenEntry in tokens ?: emptyList()) {
                    val token = tokenEntry.asObj() ?: continue
                    token.obj("pageIdToken")?.str("pageId")?.let { pageId = it }
                    // The signinUrl's `authuser=N` gives the account index.
                    token.obj("accountSigninToken")?.str("signinUrl")
                        ?.let { AUTHUSER_PARAM_REGEX.find(it)?.groupValues?.get(1)?.toIntOrNull() }
                        ?.let { index = it }
                }

                identities.add(
                    AccountIdentity(
                        name = name,
                        email = accountEmail,
                        avatarUrl = avatarUrl,
                        authUser = index ?: sectionIndex,
                        pageId = pageId,
                        isSelected = isSelected,
                    ),
                )
            }
        }
        /**
         * Exactly one identity is forced selected only when none is. If the server marks several,
         * they are all kept as they are.
         */
        if (identities.isNotEmpty() && identities.none { it.isSelected }) {
            identities[0] = identities[0].copy(isSelected = true)
        }
        return identities
    }

    /**
     * Fetch an anonymous visitor id from the `visitor_id` endpoint, trying ANDROID_MUSIC then
     * WEB_REMIX. Returns `responseContext.visitorData`, or null when every attempt fails.
     */
    fun fetchVisitorData(): String? {
        // ANDROID_MUSIC is tried first. Any exception or a blank visitorData moves on to
        // WEB_REMIX, and null is returned only when both give nothing.
        for (context in listOf(YoutubeiContexts.ANDROID_MUSIC, YoutubeiContexts.WEB_REMIX)) {
            val root = try {
                postJson("visitor_id", context, buildJsonObject { put("context", context.toJson()) }, auth = null)
            } catch (_: Throwable) {
                continue // try the next context
            }
            val visitorData = root.obj("responseContext")?.str("visitorData")?.takeIf { it.isNotBlank() }
            if (visitorData != null) return visitorData
        }
        return null
    }

    /**
     * Whether [auth] is still signed in, from the [accountIdentities] probe: no identities or a
     * rejection → [SessionValidation.NeedsSignIn]; a failure → [SessionValidation.Unreachable].
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun validateSession(auth: AuthSession): SessionValidation = when (val lookup = accountIdentities(auth)) {
        is IdentityLookup.Found -> if (lookup.identities.isEmpty()) SessionValidation.NeedsSignIn else SessionValidation.Healthy(lookup.identities)
        is IdentityLookup.Rejected -> SessionValidation.NeedsSignIn
        is IdentityLookup.Failed -> SessionValidation.Unreachable(lookup.detail)
    }

    private companion object {
        /** Matches the numeric `authuser=N` param of a signinUrl. */
        val AUTHUSER_PARAM_REGEX = Regex("""[?&]authuser=(\d+)""")

        /** Account switcher endpoint. */
        const val ACCOUNT_SWITCHER_URL = "https://www.youtube.com/getAccountSwitcherEndpoint"
        const val ACCOUNT_SWITCHER_ORIGIN = "https://www.youtube.com"

        /** LRCLIB synced-lyrics GET endpoint. */
        const val LRCLIB_GET_URL = "https://lrclib.net/api/get"

        /** A bracketed LRC timestamp `[m:ss.xx]` — minutes, two-digit seconds, optional fraction. */
        val LRC_TIMESTAMP_REGEX = Regex("""\[(\d+):(\d{2})(?:\.(\d+))?\]""")

        /** The LRC `[offset:±ms]` tag that shifts every timestamp in the file. */
        val LRC_OFFSET_REGEX = Regex("""\[offset:\s*([+-]?\d+)\s*\]""")

        const val NO_LYRICS_REASON = "YouTube offers no lyrics for this track"
    }
}
