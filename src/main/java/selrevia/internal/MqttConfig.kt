package selrevia.internal

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class MqttConfig(
    @SerializedName("host") private val hostValue: String,
    @SerializedName("username") private var usernameValue: String,
    @SerializedName("password") private val passwordValue: String,
) {
    val host: String
        get() = hostValue

    /**
     * The port is fixed and never read from the serialized data.
     */
    val port: Int
        get() = 8883

    // A blank username is replaced once by a random UUID and kept from then on.
    val username: String
        get() {
            // The generated value is written back, so later reads return the same name for this
            // instance.
            if (usernameValue.isBlank()) {
                usernameValue = UUID.randomUUID().toString()
            }
            return usernameValue
        }

    val password: String
        get() = passwordValue
}
