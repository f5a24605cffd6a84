package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.model.Track
import kotlin.random.Random

/**
 * The pure decision-making queue engine. No I/O, no Android types; it only
 * decides *which* [Track] comes next or previous, under shuffle and repeat.
 *
 * - [history] + [historyPos] — every index that became current, in the order
 *   it did. [previous] steps back along it; [next] re-walks it forward after a
 *   previous; a jump via [playIndex] resets it.
 * - [upcoming] — the shuffled complement of the current track, drawn without
 *   replacement. [rebuildUpcoming] (on [setQueue], [playIndex] and any shuffle
 *   toggle) re-rolls it over everything except the current track, so the
 *   current song never reappears mid-round.
 *
 * With shuffle on, [repeatMode] `ALL` starts a fresh shuffled round once the
 * complement runs dry; otherwise playback ends there.
 *
 * @param random Injectable for deterministic shuffle behavior in tests.
 */
class PlayQueue(
    private val random: Random = Random.Default,
) {
    /** Raw, unshuffled source order. */
    var tracks: List<Track> = emptyList()
        private set

    /** Indices into [tracks] previously emitted, oldest first; [historyPos] points at the current one. */
    private val history = ArrayList<Int>()
    private var historyPos = -1

    /** Shuffled complement of the current round, next-first. Empty when shuffle is off. */
    private val upcoming = ArrayDeque<Int>()

    /** Whether [next] draws from the shuffled complement. Toggling re-rolls [upcoming]. */
    var shuffle: Boolean = false
        set(value) {
            // Assigning the current value returns early, so it never re-rolls the shuffle order.
            if (field == value) return
            field = value
            rebuildUpcoming()
        }

    /** How [next] behaves at the end of the queue. */
    var repeatMode: RepeatMode = RepeatMode.OFF

    /**
     * Index of the current track within [tracks]. `-1` on an empty queue,
     * otherwise `0..tracks.lastIndex`.
     */
    var currentIndex: Int = -1
        private set

    /** The current [Track], or `null` when the queue is empty. */
    fun current(): Track? = tracks.getOrNull(currentIndex)

    /**
     * A reshuffle pool pre-rolled by [peekNext] at a repeat-ALL wrap, so the
     * peeked track is the one [next] returns. Dropped whenever [upcoming] is
     * rebuilt.
     */
    private var pendingReshuffle: List<Int>? = null

    /** A fresh uniform-random permutation of every index except the current track. */
    private fun generateReshufflePool(): List<Int> =
        tracks.indices.filter { it != currentIndex }.shuffled(random)

    /** Regenerate [upcoming] (and drop any stale pre-roll) for the current track and [shuffle] mode. */
    private fun rebuildUpcoming() {
        upcoming.clear()
        pendingReshuffle = null
        // A single track has no complement, so upcoming stays empty and next under ALL replays it
        // through the one-track branch.
        if (shuffle && tracks.size > 1) {
            upcoming.addAll(tracks.indices.filter { it != currentIndex }.shuffled(random))
        }
    }

    /**
     * Replace the queue with [tracks], starting play at [startIndex]
     * (clamped into range). The history collapses to that single track;
     * [upcoming] is re-rolled if shuffle is on.
     */
    fun setQueue(tracks: List<Track>, startIndex: Int = 0) {
        this.tracks = tracks
        history.clear()
        historyPos = -1
        if (tracks.isEmpty()) {
            currentIndex = -1
            upcoming.clear()
            pendingReshuffle = null
            return
        }
        // An out-of-range start is clamped. For example, startIndex 7 on 3 tracks plays index 2,
        // and a negative start plays index 0.
        currentIndex = startIndex.coerceIn(0, tracks.lastIndex)
        // The history holds only the start track, so previous here can only step linearly, and
        // only with shuffle off.
        history += currentIndex
        historyPos = 0
        rebuildUpcoming()
    }

    /** Commit [index] as the new current track: truncate the forward tail, push, reseat the cursor. */
    private fun moveTo(index: Int): Track {
        // Playing a new track drops the forward branch of the history.
        while (history.size > historyPos + 1) history.removeAt(history.lastIndex)
        history += index
        // The cursor lands on the pushed entry, so after every moveTo historyPos equals
        // history.lastIndex.
        historyPos += 1
        currentIndex = index
        return tracks[index]
    }

    /**
     * Advance to the next track and return it, or `null` when there is
     * nowhere to go (empty queue, or past the end without repeat `ALL`).
     *
     * Re-walks the history forward first (previous-then-next goes where you
     * came from); otherwise, with shuffle on, draws from [upcoming]; with
     * shuffle off, advances linearly.
     */
    fun next(): Track? {
        if (tracks.isEmpty() || currentIndex < 0) return null
        // A forward branch exists only after previous. Re-walking it leaves upcoming untouched.
        if (historyPos < history.lastIndex) {
            historyPos += 1
            currentIndex = history[historyPos]
            return current()
        }
        val index = if (shuffle) {
            if (upcoming.isEmpty()) {
                // In any mode other than ALL, an exhausted shuffled round ends playback.
                if (repeatMode != RepeatMode.ALL) return null
                // ALL wrap: a single-track round just replays, otherwise a
                // fresh round over everything but the current track.
                if (tracks.size == 1) return moveTo(currentIndex)
                // Adopting the pool that peekNext pre-rolled keeps the peeked and played track
                // equal. Clearing it makes the following wrap roll a new pool.
                val pooled = pendingReshuffle ?: generateReshufflePool()
                pendingReshuffle = null
                upcoming.addAll(pooled)
            }
            // The pool has every track but the current one, and there are at least two tracks, so
            // upcoming is non-empty here.
            upcoming.removeFirst()
        } else {
            val linear = currentIndex + 1
            // Past the last index, ALL wraps to 0. For example, with 5 tracks, current 4 goes to
            // 0.
            if (linear <= tracks.lastIndex) linear
            else if (repeatMode == RepeatMode.ALL) 0 else return null
        }
        return moveTo(index)
    }

    /**
     * The track [next] will return, without moving the cursor. Mirrors
     * [next]'s branch order: a live forward branch peeks its next entry;
     * shuffle peeks [upcoming]'s head and, on an empty complement under
     * repeat-ALL, the pre-rolled reshuffle (stored so the following [next]
     * adopts the same pool); linear peeks +1 (0 at the end under ALL).
     */
    fun peekNext(): Track? {
        if (tracks.isEmpty() || currentIndex < 0) return null
        // This mirrors next's re-walk branch without moving the cursor.
        if (historyPos < history.lastIndex) return tracks[history[historyPos + 1]]
        // A rolled pool is stored in pendingReshuffle, so repeated peeks reuse it and the
        // following next draws the same first index.
        if (shuffle) {
            (upcoming.firstOrNull() ?: when {
                repeatMode != RepeatMode.ALL -> return null
                // A single track under ALL peeks itself, matching next's replay.
                tracks.size == 1 -> return current()
                else -> (pendingReshuffle ?: generateReshufflePool()
                    .also { pendingReshuffle = it }).firstOrNull() ?: return null
            }).let { return tracks[it] }
        }
        val linear = currentIndex + 1
        return when {
            linear <= tracks.lastIndex -> tracks[linear]
            repeatMode == RepeatMode.ALL -> tracks[0]
            else -> null
        }
    }

    /**
     * Step back to the previous track and return it, or `null` when there is
     * nowhere to go.
     *
     * It walks the real history, so shuffle-previous moves back down the
     * shuffled sequence you heard. With shuffle off and at the start of the
     * history, it steps to the preceding index and prepends it to the history.
     */
    fun previous(): Track? {
        if (tracks.isEmpty() || currentIndex < 0) return null
        // Back-history takes precedence over linear stepping in both modes.
        if (historyPos > 0) {
            historyPos -= 1
            currentIndex = history[historyPos]
            return current()
        }
        // At the head with shuffle off, the preceding index is prepended. For example, history [3]
        // becomes [2, 3] with pos 0 and current 2, and a later next re-walks to 3. Shuffle on
        // returns null here.
        if (!shuffle && currentIndex > 0) {
            history.add(0, currentIndex - 1)
            historyPos = 0
            currentIndex -= 1
            return current()
        }
        return null
    }

    /**
     * Jump to `tracks[index]`, reset the history to it, and re-roll
     * [upcoming] over the remaining songs. Returns the track, or `null`
     * when [index] is out of range.
     */
    fun playIndex(index: Int): Track? {
        // Any out-of-range index, including every index on an empty queue, leaves all state
        // untouched.
        if (index !in tracks.indices) return null
        history.clear()
        history += index
        historyPos = 0
        currentIndex = index
        // This runs after currentIndex is set, so the new complement excludes the jumped-to track.
        rebuildUpcoming()
        return current()
    }

    /**
     * Append [track] to the end of the queue. On an empty queue it becomes
     * the sole track *and* current ([setQueue] bookkeeping).
     */
    fun append(track: Track) {
        if (tracks.isEmpty()) {
            setQueue(listOf(track))
            return
        }
        // Appending only adds at the end, so every stored index stays valid without remapping.
        val newIndex = tracks.size
        tracks = tracks + track
        // With shuffle off nothing more is needed, because linear next reaches the appended track
        // by itself.
        if (shuffle) {
            // The new index joins the pre-rolled pool if there is one,
            // otherwise the end of the current round.
            pendingReshuffle?.let { pendingReshuffle = it + newIndex }
                ?: upcoming.addLast(newIndex)
        }
    }

    /** Append every track in [newTracks], in order — a straight fold of [append]. */
    fun appendAll(newTracks: List<Track>) {
        // Only the first track can take append's empty-queue path; the rest extend that queue.
        for (track in newTracks) append(track)
    }

    /**
     * Insert [track] immediately after the current track. Under shuffle it is
     * drawn next. The forward branch of the history is dropped; back-history
     * stays. On an empty queue it becomes the sole (current) track.
     */
    fun insertNext(track: Track) {
        if (tracks.isEmpty() || currentIndex < 0) {
            setQueue(listOf(track))
            return
        }
        val insertAt = currentIndex + 1
        // Drop the forward branch, then shift every stored index at/above the insertion point.
        while (history.size > historyPos + 1) history.removeAt(history.lastIndex)
        // Indices at or above insertAt shift by one to keep naming the same tracks. For example,
        // inserting at 3 turns stored 3 and 5 into 4 and 6.
        for (i in history.indices) if (history[i] >= insertAt) history[i] = history[i] + 1
        val shiftedUpcoming = upcoming.mapTo(ArrayList(upcoming.size)) {
            if (it >= insertAt) it + 1 else it
        }
        upcoming.clear()
        upcoming.addAll(shiftedUpcoming)
        // Remapping happens before the list insert, while every stored index still refers to the
        // old positions.
        pendingReshuffle = pendingReshuffle?.map { if (it >= insertAt) it + 1 else it }
        tracks = tracks.toMutableList().apply { add(insertAt, track) }
        // The new track is pushed to the front so next draws it. With shuffle off, linear next
        // reaches currentIndex + 1, which is the inserted track.
        if (shuffle) upcoming.addFirst(insertAt)
    }
}
