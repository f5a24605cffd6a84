package dev.calnonex.offleash.data

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * Crash-safe single-file write: temp sibling → full write → force (fsync) → rename → dir sync.
 *
 * Best-effort fallback writes the bytes directly when the rename fails (same durability guarantees
 * do not hold if the process dies mid-write).
 */
fun writeFileAtomically(
    file: File,
    bytes: ByteArray,
) {
    val parent = file.parentFile
    parent?.mkdirs()

    // Fixed sibling name in the same directory, so the rename stays on one filesystem and a temp
    // file left by an earlier crash is simply overwritten.
    val tmp = File(parent, "${file.name}.tmp")
    writeAndSync(tmp, bytes)
    // Syncs the directory so the temp file's entry is durable before it replaces the target.
    syncDirectory(parent)

    if (renameReplacing(tmp, file)) {
        syncDirectory(parent)
        return
    }

    // Fallback when both renames fail: the target is rewritten in place, so a crash here can leave
    // it partly written.
    try {
        file.writeBytes(bytes)
    } finally {
        deleteQuietly(tmp)
    }
}

private fun writeAndSync(file: File, bytes: ByteArray) {
    FileOutputStream(file).use { out ->
        out.write(bytes)
        out.flush()
        // A failed fsync is ignored; the bytes are still written, only without the durability
        // guarantee.
        try {
            out.fd.sync()
        } catch (_: Exception) {
        }
    }
}

private fun syncDirectory(dir: File?) {
    if (dir == null) return
    try {
        FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { ch ->
            ch.force(true)
        }
    } catch (_: Exception) {
    }
}

fun writeTextAtomically(
    file: File,
    text: String,
) {
    writeFileAtomically(file, text.toByteArray(Charsets.UTF_8))
}

private fun renameReplacing(from: File, to: File): Boolean {
    if (from.renameTo(to)) return true
    return try {
        // Some platforms refuse to rename onto an existing file. Deleting first leaves a moment
        // where neither file exists at the target path.
        if (to.exists()) {
            to.delete()
        }
        from.renameTo(to)
    } catch (_: Exception) {
        false
    }
}

private fun deleteQuietly(file: File) {
    try {
        if (file.exists()) {
            file.delete()
        }
    } catch (_: Exception) {
    }
}
