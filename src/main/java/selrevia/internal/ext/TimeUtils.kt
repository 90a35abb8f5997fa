/*
 * Gives Java and Kotlin callers one static wall-clock read, TimeUtils.now().
 */
package selrevia.internal.ext

object TimeUtils {
    // Epoch milliseconds.
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
