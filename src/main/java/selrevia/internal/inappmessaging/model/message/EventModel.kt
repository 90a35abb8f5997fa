/*
 * Data class holding an event key, its segmentation values and optional user details.
 */
package selrevia.internal.inappmessaging.model.message

import selrevia.internal.UserDetails

internal data class EventModel(
    val key: String,
    val segmentation: Map<Any, Any?>,
    val userDetails: UserDetails?
)
