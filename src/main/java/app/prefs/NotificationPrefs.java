/*
 * Keeps notification settings (icon id, channel name, title and message) in one private
 * preferences file under fixed keys. Each getter pairs with the setter that uses the same key.
 */
package app.prefs;

import android.content.Context;

public class NotificationPrefs extends PrefsStore {
    public NotificationPrefs(Context context) {
        super(context, "fp.bm.appter", Context.MODE_PRIVATE);
    }

    /**
     * Unset values read as 0 for the icon id and as an empty string for the text fields.
     */
    public int getIconId() {
        return getInt("noti_icon_id", 0);
    }

    public String getChannelName() {
        return getString("noti_channel_name", "");
    }

    public void setIconId(int value) {
        putInt("noti_icon_id", value);
    }

    public String getMessage() {
        return getString("noti_message", "");
    }

    public void setChannelName(String channelName) {
        putString("noti_channel_name", channelName);
    }

    public String getTitle() {
        return getString("noti_title", "");
    }

    public void setMessage(String message) {
        putString("noti_message", message);
    }

    public void setTitle(String title) {
        putString("noti_title", title);
    }
}
