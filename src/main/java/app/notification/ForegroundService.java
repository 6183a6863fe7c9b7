package app.notification;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import app.prefs.NotificationPrefs;

public abstract class ForegroundService extends Service {

    public ChannelHelper channelHelper;
    public Notification notification;
    public NotificationParams params;

    public ForegroundService() {
        super();
        this.channelHelper = null;
        this.params = null;
        this.notification = null;
    }

    /**
     * Called from onTaskRemoved before the service stops itself.
     */
    public abstract void onTaskCleanup();

    /**
     * Also used as the channel id, as a decimal string: 1 becomes "1".
     */
    public int getNotificationId() {
        return 1;
    }

    public Notification getNotification() {
        if (this.notification == null) {
            this.notification = new Notification();
        }
        return this.notification;
    }

    /**
     * Deletes the channel only if this instance created it, because channelHelper stays null
     * otherwise.
     */
    public void stopNotificationChannel() {
        if (26 <= android.os.Build.VERSION.SDK_INT) {
            if (this.channelHelper != null) {
                this.channelHelper.deleteChannel(getNotificationId());
            }
        }
    }

    /**
     * Creates the channel at most once per instance, since channelHelper is non-null afterwards. A
     * null or empty name skips creation and leaves it null, so a later call can still create it.
     */
    public void createChannel(final String channelName) {
        if (26 <= android.os.Build.VERSION.SDK_INT) {
            if (this.channelHelper == null) {
                if (channelName  != null) {
                    if (!channelName.isEmpty()) {
                        this.channelHelper = new ChannelHelper(this);
                        this.channelHelper.createChannel(getNotificationId(), channelName, ChannelHelper.ChannelImportance.Low);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        String channelName = "";
        // If reading prefs fails, channelName stays "" and no channel is created, but
        // startForeground still runs.
        try {
            channelName = (new NotificationPrefs(getApplicationContext())).getChannelName();
        } catch (Exception e) {
        } finally {
            // The channel is created before startForeground so it already exists when the
            // notification, posted to it with the app's icon, is shown.
            createChannel(channelName);
            this.startForeground(getNotificationId(), 26 <= android.os.Build.VERSION.SDK_INT
                    ? new Notification.Builder(this, Integer.toString(getNotificationId()))
                            .setSmallIcon(getApplicationInfo().icon).build() : new Notification());
        }
    }

    @Override
    public void onDestroy() {
        stopNotificationChannel();
        this.stopForeground(true);
    }

    @Override
    public void onLowMemory() {
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.params == null) {
            this.params = new NotificationParams();
        }
        String channelName = "";
        // A failure partway through, including a null intent, keeps the fields already set. The
        // finally block still creates the channel and goes foreground.
        try {
            this.params.setIconId(intent.getIntExtra(NotificationKeys.ICON_ID_KEY, -1));
            this.params.setTitle(intent.getStringExtra(NotificationKeys.TITLE_KEY));
            this.params.setMessage(intent.getStringExtra(NotificationKeys.MESSAGE_KEY));
            channelName = intent.getStringExtra(NotificationKeys.CHANNEL_NAME_KEY);
            this.params.setActivityClass((Class) (intent.getSerializableExtra(NotificationKeys.ACTIVITY_CLASS_KEY)));
        } catch (Throwable e) {
        } finally  {
            createChannel(channelName);
            startForeground(getNotificationId(), getNotification());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.onTaskCleanup();
        this.stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
