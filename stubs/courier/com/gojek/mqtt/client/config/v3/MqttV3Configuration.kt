// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.client.config.v3

import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.pingsender.MqttPingSender

/**
 * What the client is built with. Only [authenticator] and [eventHandler] are acted on; the rest
 * is kept for the callers' sake.
 */
class MqttV3Configuration(
    val coreServiceFactory: Any = com.gojek.mqtt.client.config.v3.a.a,
    val authenticator: Authenticator,
    val eventHandler: EventHandler,
    val pingSender: MqttPingSender? = null,
    val initializableComponents: List<Any> = emptyList(),
    val persistenceOptions: PersistenceOptions = PersistenceOptions.PahoPersistenceOptions(),
    val experimentConfigs: ExperimentConfigs = ExperimentConfigs(),
    val interceptors: List<Any> = emptyList()
)
