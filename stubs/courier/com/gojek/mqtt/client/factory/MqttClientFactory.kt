// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.client.factory

import android.content.Context
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.MqttConnectOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttTopic
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.paho.client.mqttv3.MqttConnectOptions as PahoConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage as PahoMessage

object MqttClientFactory {
    fun create(context: Context, mqttConfiguration: MqttV3Configuration): MqttClient =
        PahoMqttClient(mqttConfiguration)
}

/**
 * An [MqttClient] over Paho's MqttAsyncClient (in-memory persistence, automatic reconnect).
 * A first connect that fails is retried with a growing delay (2 s up to 60 s); after a
 * connection has once been made, Paho reconnects by itself. The authenticator is asked for the
 * options before every attempt (isReconnect true after the first). The first attempt event is
 * reported on the thread that calls connect; every other event, and every message, arrives on a
 * Paho thread (or the retry thread).
 */
internal class PahoMqttClient(private val configuration: MqttV3Configuration) : MqttClient {

    @Volatile
    private var state = ConnectionState.INITIALISED

    @Volatile
    private var client: MqttAsyncClient? = null

    /** Every topic ever requested, subscribed again on each connect. */
    private val subscriptions = ConcurrentHashMap<String, QoS>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<MessageListener>>()

    override val currentState: ConnectionState
        get() = state

    override fun connect(connectOptions: MqttConnectOptions) {
        disconnect()
        val options = configuration.authenticator.authenticate(connectOptions, false)
        val uris = options.serverUris.map { it.toString() }
        require(uris.isNotEmpty()) { "no server uri" }
        val pahoOptions = PahoConnectOptions().apply {
            if (uris.size > 1) serverURIs = uris.toTypedArray()
            isCleanSession = options.isCleanSession
            keepAliveInterval = options.keepAlive.timeSeconds
            isAutomaticReconnect = true
        }
        applyCredentials(pahoOptions, options)
        val mqtt = MqttAsyncClient(uris[0], options.clientId, MemoryPersistence())
        mqtt.setCallback(Callback(mqtt, connectOptions, pahoOptions))
        client = mqtt
        attempt(mqtt, connectOptions, pahoOptions, 2)
    }

    override fun disconnect() {
        val old = client ?: return
        client = null
        state = ConnectionState.DISCONNECTED
        try {
            old.disconnectForcibly(0, 1000)
            old.close()
        } catch (e: Exception) {
            // the old client is dropped either way
        }
    }

    private fun applyCredentials(pahoOptions: PahoConnectOptions, options: MqttConnectOptions) {
        // MQTT 3.1.1 allows a password only together with a user name
        if (options.username.isNotEmpty()) {
            pahoOptions.userName = options.username
            pahoOptions.password = options.password.toCharArray()
        }
    }

    private fun attempt(mqtt: MqttAsyncClient, original: MqttConnectOptions, pahoOptions: PahoConnectOptions, delaySeconds: Long) {
        if (client !== mqtt) return
        state = ConnectionState.CONNECTING
        emit(MqttEvent.MqttConnectAttemptEvent(mqtt.serverURI))
        try {
            mqtt.connect(pahoOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    // reported by Callback.connectComplete
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    failed(mqtt, original, pahoOptions, delaySeconds, exception)
                }
            })
        } catch (e: Exception) {
            failed(mqtt, original, pahoOptions, delaySeconds, e)
        }
    }

    private fun failed(mqtt: MqttAsyncClient, original: MqttConnectOptions, pahoOptions: PahoConnectOptions, delaySeconds: Long, exception: Throwable?) {
        if (client !== mqtt) return
        state = ConnectionState.DISCONNECTED
        emit(MqttEvent.MqttConnectFailureEvent(exception))
        retryExecutor.schedule({
            if (client === mqtt && !mqtt.isConnected) {
                applyCredentials(pahoOptions, configuration.authenticator.authenticate(original, true))
                attempt(mqtt, original, pahoOptions, minOf(delaySeconds * 2, 60))
            }
        }, delaySeconds, TimeUnit.SECONDS)
    }

    override fun subscribe(vararg topics: Pair<String, QoS>) {
        topics.forEach { (topic, qos) -> subscriptions[topic] = qos }
        val mqtt = client
        if (mqtt != null && mqtt.isConnected) send(mqtt, topics.toMap())
    }

    private fun send(mqtt: MqttAsyncClient, topics: Map<String, QoS>) {
        if (topics.isEmpty()) return
        val names = topics.keys.toList()
        val failure = { e: Throwable? -> emit(MqttEvent.MqttSubscribeFailureEvent(names, e)) }
        try {
            mqtt.subscribe(names.toTypedArray(), names.map { topics.getValue(it).value }.toIntArray(), null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        // 0x80 in the granted QoS means the broker refused that topic
                        if (asyncActionToken?.grantedQos?.any { it == 0x80 } == true) failure(null)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) =
                        failure(exception)
                })
        } catch (e: Exception) {
            // not connected after all: the topics are subscribed on the next connect
            failure(e)
        }
    }

    override fun addMessageListener(topic: String, listener: MessageListener) {
        listeners.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun removeMessageListener(topic: String, listener: MessageListener) {
        listeners[topic]?.remove(listener)
    }

    private fun emit(event: MqttEvent) {
        try {
            configuration.eventHandler.onEvent(event)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private inner class Callback(
        private val mqtt: MqttAsyncClient,
        private val original: MqttConnectOptions,
        private val pahoOptions: PahoConnectOptions
    ) : MqttCallbackExtended {

        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            if (client !== mqtt) return
            state = ConnectionState.CONNECTED
            send(mqtt, HashMap(subscriptions))
            emit(MqttEvent.MqttConnectSuccessEvent(serverURI))
        }

        override fun connectionLost(cause: Throwable?) {
            if (client !== mqtt) return
            state = ConnectionState.DISCONNECTED
            // Paho reconnects with these same options, so refresh the credentials first
            try {
                applyCredentials(pahoOptions, configuration.authenticator.authenticate(original, true))
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            emit(MqttEvent.MqttConnectionLostEvent(cause))
        }

        override fun messageArrived(topic: String, message: PahoMessage) {
            // an exception thrown here would make Paho drop the connection, so none escapes
            val mqttMessage = MqttMessage(topic, Message.Bytes(message.payload))
            for ((filter, topicListeners) in listeners) {
                val matches = filter == topic ||
                    try { MqttTopic.isMatched(filter, topic) } catch (e: Exception) { false }
                if (!matches) continue
                for (listener in topicListeners) {
                    try {
                        listener.onMessageReceived(mqttMessage)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            // nothing is published
        }
    }

    private companion object {
        val retryExecutor: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "mqtt-connect-retry").apply { isDaemon = true }
            }
        }
    }
}
