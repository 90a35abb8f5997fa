// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
// The ping senders made here are inert stand-ins: Paho sends its own keep-alive pings, and no
// WorkManager work is scheduled.
package com.gojek.workmanager.pingsender

import android.content.Context
import com.gojek.mqtt.pingsender.MqttPingSender

data class WorkManagerPingSenderConfig(val timeoutSeconds: Long = 30)

object WorkPingSenderFactory {
    fun createMqttPingSender(context: Context, config: WorkManagerPingSenderConfig): MqttPingSender =
        InertPingSender(config)

    fun createAdaptiveMqttPingSender(context: Context, config: WorkManagerPingSenderConfig): MqttPingSender =
        InertPingSender(config)

    private class InertPingSender(val config: WorkManagerPingSenderConfig) : MqttPingSender
}
