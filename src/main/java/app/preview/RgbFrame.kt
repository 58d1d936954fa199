/*
 * Pairs a microsecond timestamp with an RGB byte array, and compares and hashes frames by the
 * array's contents instead of by array reference, as a data class would otherwise do.
 */
package app.preview

import java.util.Arrays

data class RgbFrame(val timeUs: Long, val rgb: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RgbFrame) return false
        if (timeUs != other.timeUs) return false
        return rgb.contentEquals(other.rgb)
    }

    override fun hashCode(): Int {
        var result = timeUs.hashCode()
        result = 31 * result + rgb.contentHashCode()
        return result
    }

    override fun toString(): String = "Frame(timeUs=$timeUs, rgb=${Arrays.toString(rgb)})"
}
