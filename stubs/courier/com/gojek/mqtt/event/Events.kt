// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.event

interface EventHandler {
    fun onEvent(mqttEvent: MqttEvent)
}

sealed class MqttEvent {
    data class MqttConnectAttemptEvent(val serverUri: String) : MqttEvent()
    data class MqttConnectSuccessEvent(val serverUri: String) : MqttEvent()
    data class MqttConnectFailureEvent(val exception: Throwable?) : MqttEvent()
    data class MqttConnectionLostEvent(val exception: Throwable?) : MqttEvent()
    data class MqttSubscribeFailureEvent(val topics: List<String>, val exception: Throwable?) : MqttEvent()
}
