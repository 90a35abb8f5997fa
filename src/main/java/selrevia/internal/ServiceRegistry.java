package selrevia.internal;

public abstract class ServiceRegistry {

    /**
     * Throws ClassCastException for any non-null argument; null returns normally.
     */
    public static void assertNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }
}
