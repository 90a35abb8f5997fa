package selrevia.internal;

/**
 * Marker interface without members.
 */
public interface CourierService {
}
