/*
 * Three kinds of screen: an activity, a fragment or a named screen.
 */
package selrevia.internal;

public enum ScreenType {
    Activity,
    Fragment,
    NamedScreen
}
