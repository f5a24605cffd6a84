// Replacement for the app's outside servers: the audio and artwork bytes StubServer serves.
// Every stream is a generated 16-bit PCM mono WAV: a plain sine tone of a fixed 3 seconds (whatever
// length the catalogue lists for the song), so tests that play tracks end quickly. Artwork is a
// PNG of one solid colour.
package offleash.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin

/** Length of every generated stream. */
const val STREAM_SECONDS = 3

/** Byte size of a [wavTone] at [sampleRate]: the 44-byte header and 2 bytes a sample. */
fun wavSize(sampleRate: Int): Int = 44 + sampleRate * STREAM_SECONDS * 2

/** A 16-bit PCM mono WAV of [STREAM_SECONDS] seconds of a [toneHz] sine at [sampleRate]. */
fun wavTone(sampleRate: Int, toneHz: Double): ByteArray {
    val samples = sampleRate * STREAM_SECONDS
    val dataBytes = samples * 2
    val out = ByteArrayOutputStream(wavSize(sampleRate))
    fun le(value: Int, bytes: Int) = repeat(bytes) { out.write((value shr (8 * it)) and 0xff) }
    out.write("RIFF".toByteArray()); le(36 + dataBytes, 4); out.write("WAVE".toByteArray())
    out.write("fmt ".toByteArray()); le(16, 4); le(1, 2); le(1, 2) // PCM, mono
    le(sampleRate, 4); le(sampleRate * 2, 4); le(2, 2); le(16, 2) // byte rate, block align, bits
    out.write("data".toByteArray()); le(dataBytes, 4)
    for (i in 0 until samples) le((sin(2 * PI * toneHz * i / sampleRate) * 8000).toInt(), 2)
    return out.toByteArray()
}

/** A [size] x [size] PNG filled with the colour [rgb] (0xRRGGBB). */
fun solidPng(size: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + size * 3) // filter byte 0, then RGB pixels
    for (x in 0 until size) {
        row[1 + x * 3] = (rgb shr 16).toByte(); row[2 + x * 3] = (rgb shr 8).toByte(); row[3 + x * 3] = rgb.toByte()
    }
    val raw = ByteArrayOutputStream().apply { repeat(size) { write(row) } }.toByteArray()
    val deflater = Deflater().apply { setInput(raw); finish() }
    val idat = ByteArrayOutputStream().apply {
        val buf = ByteArray(8192)
        while (!deflater.finished()) write(buf, 0, deflater.deflate(buf))
    }.toByteArray()
    deflater.end()
    val png = ByteArrayOutputStream()
    val data = DataOutputStream(png)
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size); data.write(type.toByteArray()); data.write(body)
        data.writeInt(CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt())
    }
    png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    val header = ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }
    chunk("IHDR", header.toByteArray())
    chunk("IDAT", idat)
    chunk("IEND", ByteArray(0))
    return png.toByteArray()
}
