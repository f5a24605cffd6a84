package dev.calnonex.offleash.core.parse

import dev.calnonex.offleash.core.model.AlbumPage
import dev.calnonex.offleash.core.model.AlbumSummary
import dev.calnonex.offleash.core.model.ArtistPage
import dev.calnonex.offleash.core.model.ArtistSummary
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.HomeFeed
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.core.model.PlaylistPage
import dev.calnonex.offleash.core.model.PlaylistSummary
import dev.calnonex.offleash.core.model.SearchFilter
import dev.calnonex.offleash.core.model.SearchResults
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.model.TrackContinuation
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Pure JSON parsers turning YouTube Music responses into the model
 * ([dev.calnonex.offleash.core.model.Section] / `Track` / pages).
 *
 * Structure is matched on the internal renderer keys (`musicShelfRenderer` etc.). Display texts
 * (`"Video"`, `"Album"`, playlist counts, stat suffixes) are matched through [TYPE_LABELS],
 * [YEAR_REGEX], [COUNT_REGEX] and suffix checks.
 */
internal object YoutubeiParsers {
    /** Byline segments that name the item type rather than a credit. */
    private val TYPE_LABELS = setOf("Album", "Single", "EP", "Song", "Video", "Episode", "Playlist", "Chart", "Profile", "Artist", "Podcast")
    /**
     * Matches four-digit years 1900 to 2099 only.
     */
    private val YEAR_REGEX = Regex("(19|20)\\d{2}")
    private val COUNT_REGEX = Regex("([\\d,]+)\\s+(songs|tracks)", RegexOption.IGNORE_CASE)

    /** The text runs of each flex column of a responsive list item (or, when [fixed], of each fixed column). */
    private fun flexColumnRuns(item: JsonObject, fixed: Boolean): List<List<JsonObject>> {
        val key = if (fixed) "musicResponsiveListItemFixedColumnRenderer" else "musicResponsiveListItemFlexColumnRenderer"
        val columns = (if (fixed) item.arr("fixedColumns") else item.arr("flexColumns")) ?: return emptyList()
        return columns.map { runsOf(it.asObj()?.obj(key)?.obj("text")) }
    }

    private fun columnText(runs: List<JsonObject>): String = runs.joinToString("") { it.str("text") ?: "" }.trim()

    /** The `browseEndpoint` of an item's own top-level `navigationEndpoint`. */
    private fun ownBrowseEndpoint(item: JsonObject): JsonObject? = item.obj("navigationEndpoint")?.obj("browseEndpoint")

    private fun pageTypeOf(browseEndpoint: JsonObject?): String? = browseEndpoint
        ?.obj("browseEndpointContextSupportedConfigs")
        ?.obj("browseEndpointContextMusicConfig")
        ?.str("pageType")

    /**
     * The page type inferred from the browseId prefix when the endpoint omits it:
     * `MPREb…` albums, `VL…` playlists, `UC…` artists; any other id stays unknown (null).
     */
    private fun inferPageType(browseId: String?): String? = when {
        browseId == null -> null
        browseId.startsWith("MPREb") -> "MUSIC_PAGE_TYPE_ALBUM"
        browseId.startsWith("VL") -> "MUSIC_PAGE_TYPE_PLAYLIST"
        browseId.startsWith("UC") -> "MUSIC_PAGE_TYPE_ARTIST"
        else -> null
    }

    /**
     * Example: "1,234 songs" gives 1234; find() also matches a count inside a longer segment.
     */
    private fun parseCount(text: String): Int? = COUNT_REGEX.find(text)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull()

    /**
     * A `musicResponsiveListItemRenderer` row: routed to an album, playlist or artist by its own
     * browse endpoint's page type (or the inferred one), otherwise parsed as a track.
     */
    fun parseResponsiveListItem(item: JsonObject): FeedItem? {
        val flex = flexColumnRuns(item, fixed = false)
        // A row without a non-empty first flex column is dropped whatever its kind.
        val title = flex.getOrNull(0)?.let { columnText(it) }?.takeIf { it.isNotEmpty() } ?: return null
        val thumb = thumbnailUrlOf(item)
        val browse = ownBrowseEndpoint(item)
        // The endpoint's own page type wins; the browseId prefix is only a fallback.
        val pageType = pageTypeOf(browse) ?: inferPageType(browse?.str("browseId"))
        // A browse endpoint whose page type cannot be found or inferred falls through to track
        // parsing, but a known endpoint with an unlisted page type returns null rather than a
        // track.
        if (browse != null && pageType != null) {
            // A page type from the endpoint config can be present without a browseId; such a row
            // is dropped, not parsed as a track.
            val browseId = browse.str("browseId") ?: return null
            val byline = flex.getOrNull(1)?.let { segmentsOf(it) } ?: emptyList()
            val subtitle = flex.getOrNull(1)?.let { columnText(it) }
            return when (pageType) {
                "MUSIC_PAGE_TYPE_PLAYLIST" -> FeedItem.OfPlaylist(playlistSummaryFromByline(browseId, title, byline, thumb))
                "MUSIC_PAGE_TYPE_ALBUM" -> FeedItem.OfAlbum(albumSummaryFromByline(browseId, title, byline, thumb))
                "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL", "MUSIC_PAGE_TYPE_NON_MUSIC" ->
                    FeedItem.OfArtist(ArtistSummary(browseId, title, thumb, subtitle?.takeIf { it.isNotEmpty() }))
                else -> null
            }
        }
        // Rows without their own browse endpoint, or with no known page type, are parsed as
        // tracks.
        return parseTrackFromResponsive(item, title, flex)?.let { FeedItem.OfTrack(it) }
    }

    private fun albumSummaryFromByline(
        browseId: String,
        title: String,
        byline: List<TextSegment>,
        thumbnail: String?,
    ): AlbumSummary {
        // Artist: first segment that is neither a type label nor a year; year: last year-like segment.
        var artist: String? = null
        var year: String? = null
        for (s in byline) {
            val t = s.text
            when {
                // Type labels are skipped before the year check, so a label can never become the
                // artist.
                t in TYPE_LABELS -> Unit
                // The last year-like segment wins; matches() requires the whole segment, so "2019"
                // counts but "2019 remaster" does not.
                YEAR_REGEX.matches(t) -> year = t
                artist == null -> artist = t
            }
        }
        return AlbumSummary(browseId, title, artist, year, thumbnail)
    }

    private fun playlistSummaryFromByline(
        browseId: String,
        title: String,
        byline: List<TextSegment>,
        thumbnail: String?,
    ): PlaylistSummary {
        // Owner: the first non-count, non-stat segment after the type label.
        var owner: String? = null
        var count: Int? = null
        var typeSeen = false
        for (s in byline) {
            val t = s.text
            when {
                t in TYPE_LABELS -> typeSeen = true
                // The last count-like segment wins. A count too large for Int parses to null and
                // falls through to the later branches.
                parseCount(t) != null -> count = parseCount(t)
                // endsWith is case-sensitive, so "Views" is not treated as a stat.
                t.endsWith("views") || t.endsWith("likes") -> Unit
                // Owner is only taken after a type label was seen; a byline with no type label
                // leaves the owner null.
                typeSeen && owner == null -> owner = t
            }
        }
        return PlaylistSummary(browseId, title, owner, count, thumbnail)
    }

    /**
     * Track from a `musicResponsiveListItemRenderer`: title (flex 0), artists and duration (flex 1,
     * with the fixed columns as duration fallback), album (flex 2). The videoId comes from
     * `playlistItemData`, else the first flex-0 run's watch endpoint, else the overlay.
     */
    fun parseTrackFromResponsive(
        item: JsonObject,
        title: String = flexColumnRuns(item, fixed = false).getOrNull(0)?.let { columnText(it) } ?: "",
        flex: List<List<JsonObject>> = flexColumnRuns(item, fixed = false),
    ): Track? {
        // An empty title, including the default when flex 0 is missing, means no track.
        if (title.isEmpty()) return null
        // The videoId is looked up in this order; a row with none of them is not playable and
        // yields null.
        val videoId = item.obj("playlistItemData")?.str("videoId")
            ?: flex.getOrNull(0)?.firstNotNullOfOrNull { run ->
                run.obj("navigationEndpoint")?.obj("watchEndpoint")?.str("videoId")
            } ?: findFirst(item.obj("overlay"), "watchEndpoint")?.asObj()?.str("videoId")
            ?: return null // not playable

        val byline = flex.getOrNull(1)?.let { segmentsOf(it) } ?: emptyList()
        val artists = mutableListOf<String>()
        var artistId: String? = null
        var durationSec: Int? = null
        for (s in byline) {
            val t = s.text
            when {
                t in TYPE_LABELS -> Unit // type label
                // A later duration-like segment overwrites an earlier one.
                isDurationText(t) -> durationSec = parseDurationSeconds(t)
                t.endsWith("views") || t.endsWith("plays") || t.endsWith("likes") -> Unit // stat column
                else -> {
                    artists.add(t)
                    // artistId comes from the first artist segment whose page type is artist, user
                    // channel or absent; segments linking elsewhere add a name but leave the id
                    // open for a later segment.
                    if (artistId == null) {
                        artistId = s.browseId()?.takeIf {
                            s.pageType() == "MUSIC_PAGE_TYPE_ARTIST" ||
                                s.pageType() == "MUSIC_PAGE_TYPE_USER_CHANNEL" ||
                                s.pageType() == null
                        }
                    }
                }
            }
        }
        val albumSegments = flex.getOrNull(2)?.let { segmentsOf(it) } ?: emptyList()
        var album: String? = null
        var albumBrowseId: String? = null
        // Only album-typed segments count, and the last one in the column wins.
        for (s in albumSegments) if (s.pageType() == "MUSIC_PAGE_TYPE_ALBUM") {
            album = s.text
            albumBrowseId = s.browseId()
        }
        // Fixed columns are only read when the byline gave no duration; the last fixed column that
        // parses wins.
        if (durationSec == null) flexColumnRuns(item, fixed = true).forEach { runs -> parseDurationSeconds(columnText(runs))?.let { durationSec = it } }

        return Track(
            videoId = videoId,
            title = title,
            artists = artists,
            artistId = artistId,
            album = album,
            albumId = albumBrowseId,
            durationSec = durationSec,
            thumbnailUrl = thumbnailUrlOf(item),
            imageUrl = headerThumbnailUrlOf(item),
        )
    }

    /**
     * A `musicTwoRowItemRenderer`: routed by its browse endpoint to a playlist, album or artist;
     * without a browse endpoint, a watch endpoint with a videoId makes it a playable track.
     */
    fun parseTwoRowItem(item: JsonObject): FeedItem? {
        val title = textOf(item.obj("title"))?.takeIf { it.isNotEmpty() } ?: return null
        val thumb = thumbnailUrlOf(item)
        val subtitle = segmentsOf(runsOf(item.obj("subtitle")))
        // Item navigation: the item-level endpoint first, then the subtitle-run endpoint, then the title-run endpoint.
        val browse = ownBrowseEndpoint(item)
            ?: subtitle.firstNotNullOfOrNull { it.browseEndpoint() }
            ?: runsOf(item.obj("title")).firstNotNullOfOrNull { it.obj("navigationEndpoint")?.obj("browseEndpoint") }
        val watchEndpoint = item.obj("navigationEndpoint")?.obj("watchEndpoint")
        // The watch endpoint is only consulted when no browse endpoint was found in any of the
        // three places, so an item carrying both is routed as a browse item.
        if (browse == null) {
            // No browse endpoint: only a watch endpoint with a videoId makes a playable track.
            val videoId = watchEndpoint?.str("videoId") ?: return null
            // The first subtitle segment is taken as the artist without filtering type labels or
            // stats.
            val artists = listOfNotNull(subtitle.firstOrNull()?.text)
            // The first segment that parses as a duration is used.
            val duration = subtitle.firstNotNullOfOrNull { parseDurationSeconds(it.text) }
            return FeedItem.OfTrack(
                Track(
                    videoId = videoId,
                    title = title,
                    artists = artists,
                    artistId = null,
                    album = null,
                    albumId = null,
                    durationSec = duration,
                    thumbnailUrl = thumb,
                    imageUrl = headerThumbnailUrlOf(item),
                ),
            )
        }
        // Browse family is decided by pageType, or inferred from the browseId convention when absent.
        val browseId = browse.str("browseId") ?: return null
        // Unlike a responsive row, a two-row item with a browse endpoint but no resolvable page
        // type is dropped, not turned into a track.
        val pageType = pageTypeOf(browse) ?: inferPageType(browseId) ?: return null
        return when (pageType) {
            "MUSIC_PAGE_TYPE_PLAYLIST" -> FeedItem.OfPlaylist(playlistSummaryFromByline(browseId, title, subtitle, thumb))
            "MUSIC_PAGE_TYPE_ALBUM" -> FeedItem.OfAlbum(albumSummaryFromByline(browseId, title, subtitle, thumb))
            "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL", "MUSIC_PAGE_TYPE_NON_MUSIC" ->
                FeedItem.OfArtist(ArtistSummary(browseId, title, thumb, textOf(item.obj("subtitle"))))
            else -> null
        }
    }

    /**
     * One shelf item → [FeedItem], dispatched on the renderer variant
     * ([parseResponsiveListItem] or [parseTwoRowItem]). Unknown variants drop.
     */
    fun parseFeedItem(el: JsonElement): FeedItem? {
        val e = el.asObj() ?: return null
        // A responsive list renderer is checked before a two-row renderer.
        e.obj("musicResponsiveListItemRenderer")?.let { return parseResponsiveListItem(it) }
        e.obj("musicTwoRowItemRenderer")?.let { return parseTwoRowItem(it) }
        return null
    }

    /** `musicCarouselShelfRenderer` header title — basic or full header form. */
    private fun carouselTitle(shelf: JsonObject): String? = textOf(shelf.obj("header")?.obj("musicCarouselShelfBasicHeaderRenderer")?.obj("title"))
        ?: textOf(shelf.obj("header")?.obj("musicCarouselShelfHeaderRenderer")?.obj("title"))

    /**
     * Null or non-array contents yield an empty list; items that do not parse are dropped.
     */
    private fun itemsOf(contents: JsonElement?): List<FeedItem> = contents?.asArr()?.mapNotNull { parseFeedItem(it) }.orEmpty()

    /**
     * Extracts [Section]s (headed carousels and shelves, headerless item runs) from any response
     * root, in document order.
     */
    fun parseSections(root: JsonElement): List<Section> {
        val out = mutableListOf<Section>()
        walkSections(root, out)
        return out
    }

    /**
     * Depth-bounded walk. A `sectionListRenderer`/`sectionListContinuation` is an anchor whose
     * contents go to [processSectionContents]; a standalone `musicShelfContinuation` /
     * `musicPlaylistShelfContinuation` becomes one headerless Section; anything else is descended.
     * Past the depth bound the walk stops silently.
     */
    private fun walkSections(node: JsonElement, out: MutableList<Section>, depth: Int = 0) {
        // Depth grows by one for every object or array entered; anything nested deeper than
        // MAX_SECTION_DEPTH is dropped without a trace.
        if (depth > MAX_SECTION_DEPTH) return // silent bail
        when (node) {
            is JsonObject -> {
                val sectionList = node.obj("sectionListRenderer") ?: node.obj("sectionListContinuation")
                if (sectionList != null) {
                    // Returning here means other keys of the same object are never walked, so
                    // nothing beside an anchor is collected.
                    processSectionContents(sectionList.arr("contents"), out, depth)
                    return
                }
                val itemContainer = node.obj("musicShelfContinuation") ?: node.obj("musicPlaylistShelfContinuation")
                // Only a non-empty continuation becomes a Section, and its siblings are not
                // walked.
                if (itemContainer != null) {
                    val items = itemsOf(itemContainer.arr("contents"))
                    if (items.isNotEmpty()) out.add(Section(title = null, items = items))
                    return
                }
                node.values.forEach { walkSections(it, out, depth + 1) }
            }
            is JsonArray -> node.forEach { walkSections(it, out, depth + 1) }
            else -> Unit
        }
    }

    /**
     * Section contents under an anchor. Every shelf becomes its own Section in document order;
     * `itemSectionRenderer` items collect into a buffer that is flushed as one headerless Section
     * before any other node and at the end. A nested `sectionListRenderer` is processed one level
     * deeper; any other node is walked for nested anchors. Past the depth bound it stops silently.
     */
    private fun processSectionContents(contents: JsonArray?, out: MutableList<Section>, depth: Int = 0) {
        if (depth > MAX_SECTION_DEPTH) return // silent bail
        if (contents == null) return
        // Items from item sections, pending a flush.
        val pending = mutableListOf<FeedItem>()
        for (el in contents) {
            // Elements that are not objects are skipped without flushing the buffer.
            val e = el.asObj() ?: continue
            when {
                // Checks run in this order, so an element carrying several of these keys is
                // handled by the first match only. A key whose value is not an object still
                // flushes the buffer before being skipped.
                e.containsKey("musicCarouselShelfRenderer") -> {
                    pending.flush(out)
                    val shelf = e.obj("musicCarouselShelfRenderer") ?: continue
                    val items = itemsOf(shelf.arr("contents"))
                    if (items.isNotEmpty()) out.add(Section(title = carouselTitle(shelf), items = items))
                }
                e.containsKey("musicShelfRenderer") -> {
                    pending.flush(out)
                    val shelf = e.obj("musicShelfRenderer") ?: continue
                    val items = itemsOf(shelf.arr("contents"))
                    if (items.isNotEmpty()) out.add(Section(title = textOf(shelf.obj("title")), items = items))
                }
                // A card shelf is one track card, kept as a headerless single-item Section.
                e.containsKey("musicCardShelfRenderer") -> {
                    pending.flush(out)
                    val card = e.obj("musicCardShelfRenderer") ?: continue
                    parseCardShelfTrack(card)?.let { out.add(Section(title = null, items = listOf(FeedItem.OfTrack(it)))) }
                }
                // Item section contents join the pending buffer.
                e.containsKey("itemSectionRenderer") -> {
                    val itemSection = e.obj("itemSectionRenderer") ?: continue
                    // Item sections do not flush, so consecutive item sections merge into one
                    // headerless Section; for example, item sections of 2 and 3 items followed by
                    // a shelf give one 5-item Section, then the shelf.
                    pending.addAll(itemsOf(itemSection.arr("contents")))
                }
                e.containsKey("musicShelfContinuation") -> {
                    pending.flush(out)
                    val sc = e.obj("musicShelfContinuation") ?: continue
                    val items = itemsOf(sc.arr("contents"))
                    if (items.isNotEmpty()) out.add(Section(title = null, items = items))
                }
                e.containsKey("musicPlaylistShelfContinuation") -> {
                    pending.flush(out)
                    val sc = e.obj("musicPlaylistShelfContinuation") ?: continue
                    val items = itemsOf(sc.arr("contents"))
                    if (items.isNotEmpty()) out.add(Section(title = null, items = items))
                }
                // A nested anchor is processed one level deeper.
                e.containsKey("sectionListRenderer") -> {
                    pending.flush(out) // buffered items can't follow the anchor
                    val sl = e.obj("sectionListRenderer") ?: continue
                    processSectionContents(sl.arr("contents"), out, depth + 1)
                }
                // Any other node is walked for nested anchors.
                else -> {
                    pending.flush(out)
                    walkSections(e, out, depth + 1)
                }
            }
        }
        // Items buffered after the last other node are emitted here.
        pending.flush(out)
    }

    /** Push the buffered flat-item run (if any) as one headerless Section, then clear it. */
    private fun MutableList<FeedItem>.flush(out: MutableList<Section>) {
        if (isNotEmpty()) {
            // The list is copied before clear(), so the Section keeps its items after the buffer
            // is emptied for the next run.
            out.add(Section(title = null, items = toList()))
            clear()
        }
    }

    /**
     * Track from a `musicCardShelfRenderer`: `title`, `subtitle` runs (artists, duration; type
     * labels and stats skipped) and its thumbnails. A card without a `watchEndpoint` videoId
     * (in `onTap` or the `thumbnailOverlay`) is not a track → null.
     */
    fun parseCardShelfTrack(shelf: JsonObject): Track? {
        // The videoId is required and checked before the title.
        val videoId = shelf.obj("onTap")?.obj("watchEndpoint")?.str("videoId")
            ?: findFirst(shelf.obj("thumbnailOverlay"), "watchEndpoint")?.asObj()?.str("videoId")
            ?: return null
        val title = textOf(shelf.obj("title"))?.takeIf { it.isNotEmpty() } ?: return null
        val segments = segmentsOf(runsOf(shelf.obj("subtitle")))
        val artists = mutableListOf<String>()
        var artistId: String? = null
        var durationSec: Int? = null
        for (s in segments) {
            val t = s.text
            when {
                t in TYPE_LABELS -> Unit // type label
                isDurationText(t) -> durationSec = parseDurationSeconds(t)
                t.endsWith("views") || t.endsWith("plays") || t.endsWith("likes") -> Unit // stat column
                else -> {
                    artists.add(t)
                    // Unlike the responsive row, the first artist segment's browseId is taken
                    // regardless of its page type.
                    if (artistId == null) artistId = s.browseId()
                }
            }
        }
        return Track(
            videoId = videoId,
            title = title,
            artists = artists,
            artistId = artistId,
            album = null,
            albumId = null,
            durationSec = durationSec,
            thumbnailUrl = thumbnailUrlOf(shelf),
            imageUrl = headerThumbnailUrlOf(shelf),
        )
    }

    /**
     * Home chips from the `chipCloudRenderer`s: each `chipCloudChipRenderer` yields its trimmed
     * label and the `browseId`/`params` of its `navigationEndpoint` browse endpoint, falling back
     * to the `onSelectedCommand` one. Blank labels, chips without a non-blank `browseId` and
     * repeated labels are skipped.
     */
    fun parseHomeChips(root: JsonElement): List<HomeChip> {
        val out = mutableListOf<HomeChip>()
        val seen = LinkedHashSet<String>()
        for (node in findAll(root, "chipCloudRenderer")) {
            val chips = node.asObj()?.arr("chips") ?: continue
            for (chip in chips) {
                val c = chip.asObj()?.obj("chipCloudChipRenderer") ?: continue
                val label = textOf(c.obj("text"))?.trim()?.takeIf { it.isNotEmpty() } ?: continue
                val browse = c.obj("navigationEndpoint")?.obj("browseEndpoint")
                    ?: c.obj("onSelectedCommand")?.obj("browseEndpoint")
                    ?: continue
                // A missing or empty browseId both skip the chip.
                val browseId = browse.str("browseId").orEmpty()
                if (browseId.isEmpty()) continue
                // Dedup runs after the browseId check, so a label without a browseId does not
                // block a later chip with the same label; the first valid chip wins.
                if (!seen.add(label)) continue
                out += HomeChip(label = label, browseId = browseId, params = browse.str("params"))
            }
        }
        return out
    }

    /** Home = the shared shelf walk ([parseSections]) + the chips ([parseHomeChips]). */
    fun parseHome(root: JsonElement): HomeFeed = HomeFeed(sections = parseSections(root), chips = parseHomeChips(root))

    /** Search filter chips from a search root's `chipCloudChipRenderer`s — deduped, labeled, with params. */
    fun parseSearchFilters(root: JsonElement): List<SearchFilter> {
        val out = mutableListOf<SearchFilter>()
        val seen = LinkedHashSet<String>()
        for (node in findAll(root, "chipCloudChipRenderer")) {
            val o = node.asObj() ?: continue
            // Labels are not trimmed here; params stay null when the chip has no search endpoint,
            // and the first chip with a label wins.
            val label = textOf(o.obj("text"))?.takeIf { it.isNotEmpty() } ?: continue
            val params = o.obj("navigationEndpoint")?.obj("searchEndpoint")?.str("params")
            if (seen.add(label)) out.add(SearchFilter(label, params))
        }
        return out
    }

    /** Search = the shared shelf walk ([parseSections]) + filter chips + continuation. */
    fun parseSearch(root: JsonElement): SearchResults = SearchResults(
        sections = parseSections(root),
        filters = parseSearchFilters(root),
        continuation = parseContinuationToken(root),
    )

    /** First available continuation token from a response, or null. */
    fun parseContinuationToken(root: JsonElement): String? {
        // 1. Section-level continuations.
        for (node in findAll(root, "sectionListRenderer")) {
            // Priority order: section-list continuations, then any nextContinuationData, then
            // item-level continuation commands. Empty tokens are skipped at every step.
            val tok = node.asObj()?.arr("continuations")?.firstNotNullOfOrNull { c ->
                c.asObj()?.obj("nextContinuationData")?.str("continuation")
            }
            if (!tok.isNullOrEmpty()) return tok
        }
        // 2. Any nextContinuationData.
        findAll(root, "nextContinuationData").forEach { node ->
            node.asObj()?.str("continuation")?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // 3. Item-level continuations (continuationItemRenderer → continuationEndpoint.continuationCommand.token).
        findAll(root, "continuationItemRenderer").forEach { node ->
            val tok = node.asObj()?.obj("continuationEndpoint")?.obj("continuationCommand")?.str("token")
                ?: node.asObj()?.obj("continuationEndpoint")?.str("token")
            if (!tok.isNullOrEmpty()) return tok
        }
        return null
    }

    /** Playlist/mood continuation page: its tracks + the next cursor. */
    fun parsePlaylistContinuation(root: JsonElement): TrackContinuation {
        // Only tracks are kept; albums, playlists and artists in the continuation are dropped.
        val tracks = parseSections(root).flatMap { it.items }.filterIsInstance<FeedItem.OfTrack>().map { it.track }
        return TrackContinuation(tracks, parseContinuationToken(root))
    }

    /** Mood categories from anywhere in the response — `musicNavigationButtonRenderer`. */
    fun parseMoods(root: JsonElement): List<MoodCategory> {
        val out = mutableListOf<MoodCategory>()
        for (node in findAll(root, "musicNavigationButtonRenderer")) {
            val o = node.asObj() ?: continue
            // buttonText is preferred over text.
            val title = textOf(o.obj("buttonText")) ?: textOf(o.obj("text")) ?: continue
            val endpoint = o.obj("clickCommand")?.obj("browseEndpoint")
                ?: o.obj("navigationEndpoint")?.obj("browseEndpoint")
                ?: continue
            // Buttons without params are skipped entirely.
            val params = endpoint.str("params") ?: continue
            // Without an explicit browseId, the browseId a MoodCategory built from title and
            // params carries is used.
            val browseId = endpoint.str("browseId") ?: MoodCategory(title, params).browseId
            out.add(MoodCategory(title, params, browseId))
        }
        return out
    }

    /** Tracks of the largest album/playlist shelf in a single-page response. */
    private fun pageTracks(root: JsonElement): List<Track> {
        val shelfKeys = listOf("musicShelfRenderer", "musicPlaylistShelfRenderer")
        var best: List<Track> = emptyList()
        // musicShelfRenderer shelves are searched before playlist shelves, and a shelf must be
        // strictly larger to replace the current best, so ties keep the first found.
        for (key in shelfKeys) for (shelf in findAll(root, key)) {
            // Only responsive list rows that parse as tracks are counted; other item kinds do not
            // add to a shelf's size.
            val items = shelf.asObj()?.arr("contents")?.mapNotNull { el -> el.asObj()?.obj("musicResponsiveListItemRenderer")?.let(::parseResponsiveListItem) }
                ?.filterIsInstance<FeedItem.OfTrack>()
                ?.map { it.track }
                ?: emptyList()
            if (items.size > best.size) best = items
        }
        return best
    }

    /** Shared lookup for the two album/playlist header shapes. */
    private fun responsiveOrDetailHeader(root: JsonElement): JsonObject? = findFirst(root, "musicResponsiveHeaderRenderer")?.asObj()
        ?: findFirst(root, "musicDetailHeaderRenderer")?.asObj()

    /**
     * Takes the first year-like segment, whereas the byline summaries keep the last one.
     */
    private fun headerYear(header: JsonObject): String? = segmentsOf(runsOf(header.obj("subtitle"))).firstNotNullOfOrNull { s ->
        // year segments match YEAR_REGEX
        s.text.takeIf { YEAR_REGEX.matches(it) }
    }

    /**
     * Album page from `/browse`: from the header, `title` → title (else a card shelf's title),
     * `straplineTextOne` → artist (else the first subtitle segment that is neither a type label
     * nor a year), the artwork, the year from the `subtitle` segments, the description from
     * `description.musicDescriptionShelfRenderer` (else any description shelf); tracks come from
     * the page's shelves.
     */
    fun parseAlbum(root: JsonElement, browseId: String): AlbumPage {
        val header = responsiveOrDetailHeader(root)
        // The card shelf's title is only used when there is no header title; with neither, the
        // title is an empty string.
        val title = header?.let { textOf(it.obj("title")) }
            ?: findFirst(root, "musicCardShelfRenderer")?.asObj()?.let { textOf(it.obj("title")) }
            .orEmpty()
        // straplineTextOne wins over the subtitle segments.
        val artist = header?.let { textOf(it.obj("straplineTextOne")) }
            ?: header?.let { segmentsOf(runsOf(it.obj("subtitle"))) }
                ?.firstOrNull { it.text !in TYPE_LABELS && !YEAR_REGEX.matches(it.text) }?.text
        // desc field
        val description = header?.obj("description")?.obj("musicDescriptionShelfRenderer")?.let { textOf(it.obj("description")) }
            ?: findFirst(root, "musicDescriptionShelfRenderer")?.asObj()?.let { textOf(it.obj("description")) }
        val thumb = header?.let { headerThumbnailUrlOf(it) }
        val year = header?.let { headerYear(it) }
        return AlbumPage(
            album = AlbumSummary(browseId, title, artist, year, thumb),
            description = description,
            tracks = pageTracks(root),
        )
    }

    /**
     * Playlist page from `/browse`: header title, author (the facepile's `avatarStackViewModel`
     * text, else `straplineTextOne`, else the first subtitle segment that is neither a type label
     * nor a year), header thumbnail, the page's tracks and the next cursor.
     */
    fun parsePlaylist(root: JsonElement, browseId: String): PlaylistPage {
        val header = responsiveOrDetailHeader(root)
        // Unlike an album, a playlist has no card-shelf fallback for its title.
        val title = header?.let { textOf(it.obj("title")) }.orEmpty()
        val author = header?.let { textOf(it.obj("facepile")?.obj("avatarStackViewModel")?.obj("text")) }
            ?: header?.let { textOf(it.obj("straplineTextOne")) } // responsive "By…" strapline
            ?: header?.let { segmentsOf(runsOf(it.obj("subtitle"))) }
                ?.firstOrNull { it.text !in TYPE_LABELS && !YEAR_REGEX.matches(it.text) }?.text
        val thumb = header?.let { headerThumbnailUrlOf(it) }
        // The cursor is the first continuation found anywhere in the response.
        return PlaylistPage(title, author, thumb, pageTracks(root), continuation = parseContinuationToken(root))
    }

    /**
     * Artist page: name and photo from `header.musicVisualHeaderRenderer`, else the
     * `musicImmersiveHeaderRenderer` (name also from an album/playlist-style header as last
     * resort), and the sections of the top-level `contents`.
     */
    fun parseArtist(root: JsonElement): ArtistPage {
        val headerBox = root.asObj()?.obj("header")
        val visual = headerBox?.obj("musicVisualHeaderRenderer")
        // The immersive header is taken from the top-level header first, then from anywhere in the
        // response.
        val immersive = headerBox?.obj("musicImmersiveHeaderRenderer")
            ?: findFirst(root, "musicImmersiveHeaderRenderer")?.asObj()
        val name = visual?.let { textOf(it.obj("title")) }
            ?: immersive?.let { textOf(it.obj("title")) }
            ?: responsiveOrDetailHeader(root)?.let { textOf(it.obj("title")) } ?: ""
        val photo = visual?.let { headerThumbnailUrlOf(it) }
            ?: immersive?.let { headerThumbnailUrlOf(it) }
        // Shelves are read from the top-level `contents` when present, else from the whole root.
        val sections = parseSections(root.asObj()?.obj("contents") ?: root)
        return ArtistPage(name, photo, sections)
    }

    /** "Up next" — `playlistPanelVideoRenderer`s from anywhere. */
    fun parseNextTracks(root: JsonElement): List<Track> {
        val out = mutableListOf<Track>()
        for (node in findAll(root, "playlistPanelVideoRenderer")) {
            val o = node.asObj() ?: continue
            // The renderer's own videoId field is preferred over its watch endpoint.
            val videoId = o.str("videoId") ?: o.obj("navigationEndpoint")?.obj("watchEndpoint")?.str("videoId") ?: continue
            val title = textOf(o.obj("title"))?.takeIf { it.isNotEmpty() } ?: continue
            val byline = segmentsOf(runsOf(o.obj("longBylineText")))
            val artists = mutableListOf<String>()
            var artistId: String? = null
            // Only the first long-byline segment is considered, and it is rejected if it looks
            // like a stat.
            byline.getOrNull(0)?.let { first ->
                if (!first.text.endsWith("views") && !first.text.endsWith("likes") && !first.text.endsWith("plays")) {
                    artists.add(first.text)
                    artistId = first.browseId()
                }
            }
            // The short byline is used as a single artist name only when the long byline gave
            // none.
            if (artists.isEmpty()) textOf(o.obj("shortBylineText"))?.let { artists.add(it) }
            out.add(
                Track(
                    videoId = videoId, title = title, artists = artists, artistId = artistId,
                    album = null, albumId = null, durationSec = parseDurationSeconds(textOf(o.obj("lengthText"))),
                    thumbnailUrl = bestThumbnailUrl(o.obj("thumbnail")?.arr("thumbnails")),
                    imageUrl = largestThumbnailUrl(o.obj("thumbnail")?.arr("thumbnails")),
                ),
            )
        }
        return out
    }

    /**
     * Bounds both the section walk and nested section-list processing.
     */
    private const val MAX_SECTION_DEPTH = 100
}
