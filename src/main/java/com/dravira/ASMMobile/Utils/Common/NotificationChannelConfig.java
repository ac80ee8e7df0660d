package com.dravira.ASMMobile.Utils.Common;

/**
 * Notification channels used by the app (Android O and later).
 */
public class NotificationChannelConfig {
    /**
     * The system keeps channels by this id, so changing it makes a new channel rather than
     * renaming the old one.
     */
    public static final String CHANNEL_ID_GENERAL = "general";
    public static final String CHANNEL_NAME_GENERAL = "通知";

    private NotificationChannelConfig() {
    }
}
