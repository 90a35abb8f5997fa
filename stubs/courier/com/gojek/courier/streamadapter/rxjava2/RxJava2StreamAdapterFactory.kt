// Stand-in for the Gojek Courier MQTT library, which no package registry serves. Written from
// what this SDK calls; the MQTT work itself is done by Eclipse Paho.
package com.gojek.courier.streamadapter.rxjava2

/** Marker only: the stand-in Courier always returns RxJava2 Observables. */
class RxJava2StreamAdapterFactory
