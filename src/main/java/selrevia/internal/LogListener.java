package selrevia.internal;

/**
 * Accepted by Config.setLogListener and SdkLogger.setListener; it declares no members.
 */
public interface LogListener {
}
