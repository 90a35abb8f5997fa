/*
 * Holds a cached push message with a shown flag and an expiry date. The short constructor sets
 * expiry 28 days ahead and leaves data null. isExpired compares expiry with now.
 */
package selrevia.internal

import com.google.gson.annotations.SerializedName
import java.util.Date

data class PushAmpCacheMessage(
    @SerializedName("id") var id: String?,
    @SerializedName("showed") private var showed: Boolean,
    @SerializedName("expDate") private var expDate: Date,
    @SerializedName("data") var data: Map<String, String>?
) {
    constructor(id: String, showed: Boolean) : this(
        id = id,
        showed = showed,
        expDate = ExpiryCalculator.expiryDate(Date()),
        data = null
    )

    fun isShowed() = showed
    fun isExpired() = expDate.before(Date())
}
