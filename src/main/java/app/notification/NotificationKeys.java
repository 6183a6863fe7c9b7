package app.notification;

/**
 * Intent extra keys read by ForegroundService.onStartCommand.
 */
public class NotificationKeys {

    public static final String ICON_ID_KEY = "noti_icon_id";
    public static final String TITLE_KEY = "noti_title";
    public static final String MESSAGE_KEY = "noti_message";
    public static final String ACTIVITY_CLASS_KEY = "noti_activity_class";
    public static final String CHANNEL_NAME_KEY = "noti_channel_name";
}
