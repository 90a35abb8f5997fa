/*
 * Turns a Base64 pid string into a Long by reading its decoded bytes big-endian.
 */
package selrevia.internal

import android.util.Base64

object Base64Longs {
    @JvmStatic
    fun parsePid(value: String): Long = decodeBase64Long(value)

    private fun decodeBase64Long(encoded: String): Long {
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        var result = 0L
        for (b in bytes) {
            // Bytes 01 02 give 0x0102, which is 258.
            result = (result shl 8) + (b.toInt() and 0xFF)
        }
        return result
    }
}
