// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.client

import com.gojek.courier.QoS
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.model.MqttConnectOptions

interface MqttClient {
    /** State of the connection; CONNECTED once the broker accepted it. */
    val currentState: ConnectionState

    /** Starts connecting and returns at once; the outcome arrives as an MqttEvent. */
    fun connect(connectOptions: MqttConnectOptions)

    /** Ends the connection; the client stays unconnected until connect is called again. */
    fun disconnect()

    /** Subscribes now if connected; every requested topic is (re)subscribed on each connect. */
    fun subscribe(vararg topics: Pair<String, QoS>)

    /** Messages arriving on [topic] (an MQTT topic filter) go to [listener], on a Paho thread. */
    fun addMessageListener(topic: String, listener: MessageListener)

    /** Removes the listener; the topic stays subscribed (its messages then go nowhere). */
    fun removeMessageListener(topic: String, listener: MessageListener)
}
