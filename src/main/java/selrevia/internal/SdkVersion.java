package selrevia.internal;

/**
 * The type of Config.sdkVersion; it declares no members.
 */
public class SdkVersion {
}
