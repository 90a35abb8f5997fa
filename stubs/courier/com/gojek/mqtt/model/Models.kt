// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.model

import com.gojek.mqtt.pingsender.MqttPingSender

/** Kept only; Paho sends its own pings at the fixed keep-alive. */
data class AdaptiveKeepAliveConfig(
    val lowerBoundMinutes: Int,
    val upperBoundMinutes: Int,
    val stepMinutes: Int,
    val optimalKeepAliveResetLimit: Int,
    val pingSender: MqttPingSender
)

data class KeepAlive(val timeSeconds: Int)

/** Broker address; [toString] gives the URI form Paho takes, e.g. ssl://localhost:8883. */
data class ServerUri(val host: String, val port: Int, val scheme: String = "ssl") {
    override fun toString(): String = "$scheme://$host:$port"
}

class MqttConnectOptions private constructor(
    val serverUris: List<ServerUri>,
    val clientId: String,
    val username: String,
    val password: String,
    val isCleanSession: Boolean,
    val keepAlive: KeepAlive
) {
    fun newBuilder(): Builder = Builder(this)

    override fun toString(): String =
        "MqttConnectOptions(serverUris=$serverUris, clientId=$clientId, username=$username, " +
            "cleanSession=$isCleanSession, keepAlive=$keepAlive)"

    class Builder() {
        private var serverUris: List<ServerUri> = emptyList()
        private var clientId: String = ""
        private var username: String = ""
        private var password: String = ""
        private var cleanSession: Boolean = false
        private var keepAlive: KeepAlive = KeepAlive(60)

        internal constructor(options: MqttConnectOptions) : this() {
            serverUris = options.serverUris
            clientId = options.clientId
            username = options.username
            password = options.password
            cleanSession = options.isCleanSession
            keepAlive = options.keepAlive
        }

        fun serverUris(serverUris: List<ServerUri>) = apply { this.serverUris = serverUris }
        fun clientId(clientId: String) = apply { this.clientId = clientId }
        fun userName(username: String) = apply { this.username = username }
        fun password(password: String) = apply { this.password = password }
        fun cleanSession(cleanSession: Boolean) = apply { this.cleanSession = cleanSession }
        fun keepAlive(keepAlive: KeepAlive) = apply { this.keepAlive = keepAlive }

        fun build(): MqttConnectOptions =
            MqttConnectOptions(serverUris, clientId, username, password, cleanSession, keepAlive)
    }
}
