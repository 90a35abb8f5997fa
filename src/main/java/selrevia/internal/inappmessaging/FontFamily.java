/*
 * Lists the theme fonts; the display loads a bundled asset for IRANYEKAN.
 */
package selrevia.internal.inappmessaging;

public enum FontFamily implements InAppFont {
    IRANYEKAN
}
