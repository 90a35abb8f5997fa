/*
 * Holds the colors of an in-app message as strings plus a font, set once through the constructor.
 */
package selrevia.internal;

import javax.annotation.Nullable;

import selrevia.internal.inappmessaging.InAppFont;

public class InAppMessageTheme {

    @Nullable
    public String titleColor;

    @Nullable
    public String descriptionColor;

    @Nullable
    public String bgColor;

    @Nullable
    public String actionLabelColor;

    @Nullable
    public String actionBgColor;

    public InAppFont font;

    /**
     * Stores each argument as given, without parsing or validating the color strings; the five
     * color fields may be null, while font carries no nullability annotation.
     */
    public InAppMessageTheme(String titleColor, String descriptionColor, String bgColor, String actionLabelColor, String actionBgColor, InAppFont font) {
        this.titleColor = titleColor;
        this.descriptionColor = descriptionColor;
        this.bgColor = bgColor;
        this.actionLabelColor = actionLabelColor;
        this.actionBgColor = actionBgColor;
        this.font = font;
    }
}
