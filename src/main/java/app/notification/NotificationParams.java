package app.notification;

public class NotificationParams {

    public int iconId;
    public Class activityClass;
    public String title;
    public String message;

    public NotificationParams() {
        // -1 means no icon and matches the default onStartCommand uses for a missing extra.
        this.iconId = -1;
        this.activityClass = null;
        this.title = "";
        this.message = "";
    }

    public int getIconId() {
        return this.iconId;
    }

    public Class getActivityClass() {
        return this.activityClass;
    }

    public String getMessage() {
        return this.message;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setActivityClass(final Class theClass) {
        this.activityClass = theClass;
    }
    public void setMessage(final String message) {
        // Null is stored as "", so hasMessage is true only for non-empty text.
        this.message = (message == null || message.isEmpty()) ? "" : message;
    }


    public boolean hasActivityClass() {
        return (this.activityClass != null);
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        // Null is stored as "", so hasTitle is true only for non-empty text.
        this.title = (title == null || title.isEmpty()) ? "" : title;
    }

    public boolean hasMessage() {
        return (this.message != null && !this.message.isEmpty());
    }

    public boolean hasTitle() {
        return (this.title != null && !this.title.isEmpty());
    }
}
