// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.auth

import com.gojek.mqtt.model.MqttConnectOptions

/** Gives the options to connect with; called before the first connect and before reconnects. */
interface Authenticator {
    fun authenticate(connectOptions: MqttConnectOptions, isReconnect: Boolean): MqttConnectOptions
}
