// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.mqtt.client.config.v3.a

/** The default core-service factory: a marker, since Paho is the only core here. */
object a
