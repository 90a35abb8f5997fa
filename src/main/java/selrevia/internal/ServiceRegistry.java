package selrevia.internal;

public abstract class ServiceRegistry {

    private static CourierService courierService;

    /**
     * Keeps the Courier service for the whole app; a later call replaces it.
     */
    public static void register(CourierService service) {
        courierService = service;
    }

    /**
     * Throws ClassCastException for any non-null argument; null returns normally.
     */
    public static void assertNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }
}
