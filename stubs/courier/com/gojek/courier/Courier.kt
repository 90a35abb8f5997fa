// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.courier

import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.listener.MessageListener
import io.reactivex.Observable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/** Quality of service of an MQTT subscription; [value] is the MQTT level. */
enum class QoS(val value: Int) {
    ZERO(0),
    ONE(1),
    TWO(2)
}

/** Payload of a received MQTT message. */
sealed class Message {
    class Bytes(val value: ByteArray) : Message() {
        override fun toString(): String = "Bytes(${value.size} bytes)"
    }
}

/**
 * Turns a service interface into MQTT subscriptions. Every interface method named `subscribe`
 * taking (String topic[, QoS qos]) returns an RxJava2 [Observable] that subscribes the topic on
 * the client when observed and emits each message that arrives on it (on a Paho thread);
 * disposing it removes the listener, while the topic stays subscribed. The adapter factories are
 * kept only: payloads are handed on as [Message.Bytes].
 */
class Courier(private val configuration: Configuration) {

    class Configuration(
        val mqttClient: MqttClient,
        val streamAdapterFactories: List<Any> = emptyList(),
        val messageAdapterFactories: List<Any> = emptyList()
    )

    fun <T> create(service: Class<T>): T {
        require(service.isInterface) { "$service is not an interface" }
        val handler = InvocationHandler { proxy: Any, method: Method, args: Array<Any?>? ->
            when {
                method.declaringClass == Any::class.java -> when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "Courier service ${service.name}"
                }
                method.name == "subscribe" && args != null && args.isNotEmpty() && args[0] is String ->
                    subscribe(args[0] as String, args.getOrNull(1) as? QoS ?: QoS.ONE)
                else -> throw UnsupportedOperationException("not supported by this stand-in: $method")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return Proxy.newProxyInstance(service.classLoader, arrayOf(service), handler) as T
    }

    private fun subscribe(topic: String, qos: QoS): Observable<Message> {
        val client = configuration.mqttClient
        return Observable.create { emitter ->
            val listener = MessageListener { mqttMessage -> emitter.onNext(mqttMessage.message) }
            client.addMessageListener(topic, listener)
            client.subscribe(topic to qos)
            emitter.setCancellable { client.removeMessageListener(topic, listener) }
        }
    }
}
