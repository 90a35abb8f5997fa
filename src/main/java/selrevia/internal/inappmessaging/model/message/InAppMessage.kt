package selrevia.internal.inappmessaging.model.message

import selrevia.internal.InAppMessageData
import selrevia.internal.InAppMessageTheme

/**
 * One in-app message of the `messages` array of an IN_APP push; the JSON names are the property
 * names. Every property has a default, so Gson builds it through the no-argument constructor and
 * an absent field keeps its default.
 */
data class InAppMessage(
    val id: String? = null,
    // Shown when the screen of this name is viewed or the event of this key is recorded.
    val triggerScreen: String? = null,
    val triggerEvent: String? = null,
    // Epoch milliseconds; null never expires.
    val expiresAt: Long? = null,
    val maxShows: Int? = null,
    val action: String? = null,
    val layout: String? = null,
    val communicationId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val backgroundImage: String? = null,
    val image: String? = null,
    val primaryButtonLabel: String? = null,
    val primaryButtonOnClick: String? = null,
    val secondaryButtonLabel: String? = null,
    val secondaryButtonOnClick: String? = null,
    val theme: Theme? = null
) {
    /**
     * Has no font; toData takes the font from the default theme only.
     */
    data class Theme(
        val titleColor: String? = null,
        val descriptionColor: String? = null,
        val bgColor: String? = null,
        val actionLabelColor: String? = null,
        val actionBgColor: String? = null
    )

    // A missing, zero or negative maxShows lets the message show once.
    val showLimit: Int
        get() = maxShows?.takeIf { it > 0 } ?: 1

    /**
     * Expiry is inclusive: expiresAt 1000 with nowMs 1000 is already expired.
     */
    fun isExpired(nowMs: Long): Boolean = expiresAt != null && expiresAt <= nowMs

    /**
     * Colours the message leaves out come from the default theme, and so does the font.
     */
    fun toData(defaultTheme: InAppMessageTheme?): InAppMessageData = InAppMessageData().also {
        it.id = id
        it.action = action
        it.layout = layout
        it.communicationId = communicationId
        it.title = title
        it.description = description
        it.backgroundImage = backgroundImage
        it.image = image
        it.primaryButtonLabel = primaryButtonLabel
        it.primaryButtonOnClick = primaryButtonOnClick
        it.secondaryButtonLabel = secondaryButtonLabel
        it.secondaryButtonOnClick = secondaryButtonOnClick
        // With no theme the default theme is used whole and may be null. With one, each null
        // colour falls back on its own: bgColor "#000000" with no titleColor and a default
        // titleColor "#FFFFFF" gives both.
        it.theme = theme?.let { t ->
            InAppMessageTheme(
                t.titleColor ?: defaultTheme?.titleColor,
                t.descriptionColor ?: defaultTheme?.descriptionColor,
                t.bgColor ?: defaultTheme?.bgColor,
                t.actionLabelColor ?: defaultTheme?.actionLabelColor,
                t.actionBgColor ?: defaultTheme?.actionBgColor,
                defaultTheme?.font
            )
        } ?: defaultTheme
    }
}
