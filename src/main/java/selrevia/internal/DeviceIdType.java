package selrevia.internal;

/**
 * Kinds of device identifier.
 */
public enum DeviceIdType {
    /**
     * Identifier sources a device ID can come from.
     */
    DEVELOPER_SUPPLIED,

    OPEN_UDID,

    ADVERTISING_ID,

    TEMPORARY_ID
}
