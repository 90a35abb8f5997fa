// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.client.config

import com.gojek.mqtt.model.AdaptiveKeepAliveConfig

/** Kept only; Paho applies its own keep-alive and buffering. */
data class ExperimentConfigs(
    val adaptiveKeepAliveConfig: AdaptiveKeepAliveConfig? = null,
    val activityCheckIntervalSeconds: Int = 12 * 60,
    val inactivityTimeoutSeconds: Int = 10,
    val incomingMessagesTTLSecs: Long = 360,
    val incomingMessagesCleanupIntervalSecs: Long = 60
)

sealed class PersistenceOptions {
    /** Kept only; the stand-in keeps in-flight messages in memory (Paho MemoryPersistence). */
    data class PahoPersistenceOptions(
        val bufferCapacity: Int = 100,
        val isDeletingOldestMessage: Boolean = false
    ) : PersistenceOptions()
}
