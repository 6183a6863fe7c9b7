package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class ChannelHelper {

    public NotificationManager manager;

    public enum ChannelImportance { Default, Low, High }
    public enum ChannelVisibility { Private, Public, Secret }

    public ChannelHelper(final Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int toImportance(final ChannelImportance importance) {

        // Unknown values fall through to Default. A null argument throws here, and createChannel
        // catches that and returns false.
        switch (importance) {
            default:
            case Default: return NotificationManager.IMPORTANCE_DEFAULT;
            case Low: return NotificationManager.IMPORTANCE_LOW;
            case High: return NotificationManager.IMPORTANCE_HIGH;
        }
    }

    private int toVisibility(final ChannelVisibility visibility) {

        switch (visibility) {
            default:
            case Private: return Notification.VISIBILITY_PRIVATE;
            case Public: return Notification.VISIBILITY_PUBLIC;
            case Secret: return Notification.VISIBILITY_SECRET;
        }
    }

    /**
     * Channel ids are the decimal string of the int id. Any lookup failure counts as "not found".
     */
    private boolean channelExists(final int channelId) {

        try {
            NotificationChannel channel = this.manager.getNotificationChannel(Integer.toString(channelId));
            return (channel != null);
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteChannel(final int channelId) {

        try {
            this.manager.deleteNotificationChannel(Integer.toString(channelId));
        } catch (Exception e) {
        }
    }

    public boolean createChannel(final int channelId,
                                 final String channelName,
                                 final ChannelImportance importance) {

        // Returns false when no NotificationManager was obtained. Any exception during creation
        // also returns false.
        if (this.manager == null) {
            return false;
        }

        try {
            // An existing channel with this id is deleted first, then rebuilt with these settings.
            if (channelExists(channelId)) {
                deleteChannel(channelId);
            }
            NotificationChannel channel = new NotificationChannel(Integer.toString(channelId),
                    channelName,
                    toImportance(importance));
            channel.enableLights(false);
            channel.enableVibration(false);
            // Unlike the overload below, this one always uses private lockscreen visibility, no
            // vibration, and a badge.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);

            this.manager.createNotificationChannel(channel);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean createChannel(final int channelId,
                                 final String channelName,
                                 final ChannelImportance importance,
                                 final ChannelVisibility visibility,
                                 boolean vibration,
                                 boolean showBadge) {
        if (this.manager == null) {
            return false;
        }
        try {
            if (channelExists(channelId)) {
                deleteChannel(channelId);
            }
            NotificationChannel channel = new NotificationChannel(Integer.toString(channelId),
                    channelName,
                    toImportance(importance));
            channel.enableLights(false);
            channel.enableVibration(vibration);
            channel.setLockscreenVisibility(toVisibility(visibility));
            channel.setShowBadge(showBadge);

            this.manager.createNotificationChannel(channel);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
