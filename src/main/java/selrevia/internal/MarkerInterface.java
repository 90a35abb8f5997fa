/*
 * Declares an empty package-private interface with no members.
 */
package selrevia.internal;

interface MarkerInterface {
}
