/*
 * Plain data holder for one in-app message: public, nullable fields for its text, images, two
 * buttons with their click actions and an optional theme, filled and read directly with no
 * accessors or checks.
 */
package selrevia.internal;

import androidx.annotation.Nullable;

public class InAppMessageData {
    @Nullable
    public String id;

    @Nullable
    public String action;

    @Nullable
    public String layout;

    @Nullable
    public String communicationId;

    @Nullable
    public String title;

    @Nullable
    public String description;

    @Nullable
    public String backgroundImage;

    @Nullable
    public String image;

    @Nullable
    public String primaryButtonLabel;

    @Nullable
    public String primaryButtonOnClick;

    @Nullable
    public String secondaryButtonLabel;

    @Nullable
    public String secondaryButtonOnClick;

    @Nullable
    public InAppMessageTheme theme;
}
