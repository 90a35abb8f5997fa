/*
 * Produces a date 28 calendar days after the current moment, used as a cached message's expiry.
 */
package selrevia.internal

import java.util.Calendar
import java.util.Date

object ExpiryCalculator {
    private fun computeExpiry(from: Date): Date {
        val cal = Calendar.getInstance().apply { time = Date() }
        cal.add(Calendar.DAY_OF_MONTH, 28)
        return cal.time
    }

    fun expiryDate(from: Date): Date = computeExpiry(from)
}
