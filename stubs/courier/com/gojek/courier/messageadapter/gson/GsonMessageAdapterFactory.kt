// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.courier.messageadapter.gson

/** Marker only: the stand-in Courier hands payloads on as bytes. */
class GsonMessageAdapterFactory
