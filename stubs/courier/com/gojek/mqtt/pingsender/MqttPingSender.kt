// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
// Inert: Paho sends its own keep-alive pings, so a ping sender here does nothing.
package com.gojek.mqtt.pingsender

interface MqttPingSender
