package dev.calnonex.offleash.core.parse

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Safe navigation for InnerTube's deeply-nested, structurally-unstable JSON. Every accessor is
 * null-safe — application code chains these and never indexes directly, so a renamed key degrades
 * to `null` instead of a crash.
 */

fun JsonElement?.asObj(): JsonObject? = this as? JsonObject

fun JsonElement?.asArr(): JsonArray? = this as? JsonArray

fun JsonObject?.obj(key: String): JsonObject? = this?.get(key)?.asObj()

fun JsonObject?.arr(key: String): JsonArray? = this?.get(key)?.asArr()

fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.contentOrNull

fun JsonObject?.int(key: String): Int? {
    val primitive = this?.get(key) as? JsonPrimitive ?: return null
    // The second attempt parses the raw content as text. Either way a non-numeric value gives
    // null, never an exception.
    return primitive.intOrNull ?: primitive.contentOrNull?.toIntOrNull()
}

fun JsonObject?.long(key: String): Long? {
    val primitive = this?.get(key) as? JsonPrimitive ?: return null
    return primitive.longOrNull ?: primitive.contentOrNull?.toLongOrNull()
}

/** The object entries of a text node's `runs` array: `{ "runs": [ { "text": … } ] }`. */
fun runsOf(node: JsonElement?): List<JsonObject> = node.asObj().arr("runs")
    ?.mapNotNull { it.asObj() } ?: emptyList()

/**
 * Concatenated text of a renderer: `runs` joined, falling back to `simpleText` and then the flat
 * `content` shape (`{ content: "…" }`) used by several renderers.
 */
fun textOf(node: JsonElement?): String? {
    // A bare primitive is its own text. JsonNull gives null.
    val obj = node.asObj() ?: return (node as? JsonPrimitive)?.contentOrNull
    obj.arr("runs")?.let { runs ->
        val joined = runs.joinToString("") { it.asObj().str("text").orEmpty() }
        // Runs that all lack text join to "", which falls through to `simpleText` instead of
        // returning an empty string.
        if (joined.isNotEmpty()) return joined
    }
    obj.str("simpleText")?.let { return it }
    return (obj["content"] as? JsonPrimitive)?.contentOrNull
}

/**
 * Depth-first search for every subtree stored under [key] anywhere in the tree.
 */
fun findAll(node: JsonElement?, key: String, out: MutableList<JsonElement> = mutableListOf()): List<JsonElement> =
    findAll(node, key, out, 0)

private fun findAll(node: JsonElement?, key: String, out: MutableList<JsonElement>, depth: Int): List<JsonElement> {
    // The root is depth 0. Deeper subtrees are skipped silently, so results past the limit are
    // dropped without any error.
    if (depth > TREE_WALK_MAX_DEPTH) return out
    if (node is JsonObject) {
        node[key]?.let(out::add)
        // The loop still descends into the value just matched, so matches nested under a match are
        // collected too. Outer matches come before their descendants.
        node.values.forEach { findAll(it, key, out, depth + 1) }
    } else if (node is JsonArray) {
        node.forEach { findAll(it, key, out, depth + 1) }
    }
    return out
}

/** Like [findAll] but returns the first match. */
fun findFirst(node: JsonElement?, key: String): JsonElement? = findFirst(node, key, 0)

private fun findFirst(node: JsonElement?, key: String, depth: Int): JsonElement? {
    if (depth > TREE_WALK_MAX_DEPTH) return null
    if (node is JsonObject) {
        // The object's own key is checked before its children, but the walk is depth-first. A deep
        // match in an earlier sibling wins over a shallow match in a later one.
        node[key]?.let { return it }
        node.values.forEach { findFirst(it, key, depth + 1)?.let { hit -> return hit } }
    } else if (node is JsonArray) {
        node.forEach { findFirst(it, key, depth + 1)?.let { hit -> return hit } }
    }
    return null
}

// Minimum width a thumbnail must have to be preferred by [bestThumbnailUrl].
private const val THUMBNAIL_FIT_WIDTH = 512

/**
 * Pick the thumbnail to display from a `thumbnails` array. Prefers the smallest thumbnail that is
 * ≥ [THUMBNAIL_FIT_WIDTH] wide, else the largest one. Entries without a `width` count as width 0.
 */
fun bestThumbnailUrl(thumbnails: JsonElement?): String? {
    val arr = thumbnails.asArr() ?: return null
    var fit: String? = null
    // This starts at Int.MAX_VALUE, so the first entry at least 512 wide is always taken. `<=`
    // lets a later entry of equal width replace it.
    var fitWidth = Int.MAX_VALUE
    var largest: String? = null
    // This starts at -1, so entries counted as width 0 can still be chosen. `>=` makes the later
    // entry win ties. Widths 226, 544, 1200 pick 544; widths 60, 120 pick 120.
    var largestWidth = -1
    for (item in arr) {
        val obj = item.asObj() ?: continue
        val url = obj.str("url") ?: continue
        val width = obj.int("width") ?: 0
        if (width >= largestWidth) {
            largestWidth = width
            largest = url
        }
        if (width >= THUMBNAIL_FIT_WIDTH && width <= fitWidth) {
            fitWidth = width
            fit = url
        }
    }
    return fit ?: largest
}

/**
 * The LARGEST thumbnail from a `thumbnails` array, ignoring [THUMBNAIL_FIT_WIDTH]. Used for the
 * detail-page header, which renders full-bleed at hero size. Same parsing as [bestThumbnailUrl];
 * only the pick-rule differs.
 */
fun largestThumbnailUrl(thumbnails: JsonElement?): String? {
    val arr = thumbnails.asArr() ?: return null
    var largest: String? = null
    var largestWidth = -1
    for (item in arr) {
        val obj = item.asObj() ?: continue
        val url = obj.str("url") ?: continue
        val width = obj.int("width") ?: 0
        if (width >= largestWidth) {
            largestWidth = width
            largest = url
        }
    }
    return largest
}

/**
 * Thumbnail of a song-shaped renderer (shelf item, lockup, music-detail row). The URL lives under any
 * of several nesting wrappers depending on the surface, which are tried in order. Uses
 * [bestThumbnailUrl] to pick a single URL per node.
 */
fun thumbnailUrlOf(node: JsonObject?): String? = thumbnailUrlOf(node, ::bestThumbnailUrl)

/**
 * Thumbnail for the DETAIL-PAGE HEADER (artist banner / album / playlist cover). Same
 * wrapper-fallback as [thumbnailUrlOf] but picks the [largestThumbnailUrl], since the header is
 * full-bleed hero-size.
 */
fun headerThumbnailUrlOf(node: JsonObject?): String? =
    thumbnailUrlOf(node, ::largestThumbnailUrl)

private fun thumbnailUrlOf(node: JsonObject?, pick: (JsonElement?) -> String?): String? {
    if (node == null) return null
    // The first wrapper whose array yields a URL wins. An empty or URL-less array returns null
    // from the pick, so the next wrapper is tried.
    return pick(node.obj("thumbnail")?.obj("musicThumbnailRenderer")?.obj("thumbnail")?.arr("thumbnails"))
        ?: pick(node.obj("thumbnail")?.obj("croppedSquareThumbnailRenderer")?.obj("thumbnail")?.arr("thumbnails"))
        ?: pick(node.obj("thumbnail")?.arr("thumbnails"))
        ?: pick(node.obj("thumbnailRenderer")?.obj("musicThumbnailRenderer")?.obj("thumbnail")?.arr("thumbnails"))
        ?: pick(node.obj("thumbnailRenderer")?.obj("croppedSquareThumbnailRenderer")?.obj("thumbnail")?.arr("thumbnails"))
        ?: pick(node.obj("straplineThumbnail")?.obj("musicThumbnailRenderer")?.obj("thumbnail")?.arr("thumbnails"))
        ?: pick(node.obj("foregroundThumbnail")?.obj("musicThumbnailRenderer")?.obj("thumbnail")?.arr("thumbnails"))
}

// Guard against deeply nested trees blowing the stack on a recursive tree-walk ([findAll],
// [findFirst]): recursion stops below this depth.
const val TREE_WALK_MAX_DEPTH: Int = 100

/**
 * Parse a display [text] duration (`"3:45"` → 225, `"1:02:03"` → 3723) to seconds.
 *
 * Hardened against garbage input: the colon-pattern gate guards the LEADING component; the loop then
 * CAPS every component at [Int.MAX_VALUE] seconds and accumulates into a Long with the same bound, so
 * a pathological `99999999999:00` degrades to `null` instead of overflowing `total * 60 + part` into
 * negative garbage. The loop is bounded by the gated 3-part shape.
 */
fun parseDurationSeconds(text: String?): Int? {
    val s = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Full-string match: one to three colon parts, where parts after the first have 1–2 digits.
    // Their range is not checked, so "1:99" gives 60+99 = 159.
    if (!s.matches(Regex("\\d+(:\\d{1,2}){1,2}"))) return null
    var total = 0L
    for (part in s.split(":")) {
        // A leading part with too many digits for a Long also returns null here.
        val v = part.toLongOrNull() ?: return null
        if (v > Int.MAX_VALUE) return null          // pathological component — treat as absent
        // Each step shifts the total one unit up: "1:02:03" is (1*60+2)*60+3 = 3723. A Long total
        // can't overflow before the bound below trips.
        total = total * 60 + v
        if (total > Int.MAX_VALUE) return null      // running accumulate bound
    }
    return total.toInt()                            // safe: ≤ Int.MAX_VALUE by the bound above
}

/** True if [text] parses as a duration via [parseDurationSeconds]. */
fun isDurationText(text: String): Boolean = parseDurationSeconds(text) != null

/**
 * Group a flattened run list into middot-separated [TextSegment]s. Any run whose trimmed text is
 * exactly the middot (`"\u2022"`) is a separator; it closes the current segment and is dropped.
 * Segments with blank text are omitted. Works for subtitles, column runs, and any flat run list.
 */
fun segmentsOf(runs: List<JsonObject>): List<TextSegment> {
    if (runs.isEmpty()) return emptyList()
    val out = ArrayList<TextSegment>()
    var current = mutableListOf<JsonObject>()
    // `toList` copies before `current` is replaced. The empty check means back-to-back separators
    // or a leading separator add no segment.
    fun flush() { if (current.isNotEmpty()) { out.add(TextSegment(current.toList())); current = mutableListOf() } }
    for (run in runs) {
        val t = run.str("text").orEmpty()
        // Comparing after trim also treats padded separators like " • " as separators.
        if (t.trim() == "•") flush() else current.add(run)
    }
    flush()
    // Segments whose runs hold only whitespace or no text are dropped here.
    return out.filter { it.text.isNotEmpty() }
}
