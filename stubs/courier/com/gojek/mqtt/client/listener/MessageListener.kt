// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.client.listener

import com.gojek.mqtt.client.model.MqttMessage

fun interface MessageListener {
    fun onMessageReceived(mqttMessage: MqttMessage)
}
