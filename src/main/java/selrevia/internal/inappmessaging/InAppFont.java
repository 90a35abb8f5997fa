package selrevia.internal.inappmessaging;

/**
 * A font that an in-app message theme names.
 */
public interface InAppFont {
}
