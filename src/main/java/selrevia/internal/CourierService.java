package selrevia.internal;

/**
 * MQTT subscriptions as a service; Courier creates the implementation.
 */
public interface CourierService {
    io.reactivex.Observable<com.gojek.courier.Message> subscribe(String topic, com.gojek.courier.QoS qos);
}
