/*
 * Runs as a foreground service whose notification is built once from the inherited params (icon,
 * title, message, activity class) and kept in the inherited notification field. onTaskCleanup
 * reads stored download ids from BgPrefs, queries the system DownloadManager for them and removes
 * every download that did not finish successfully, closing the cursor in all cases.
 */
package com.obnora.bm.backgrounddownloader.appterminate;

import app.notification.ForegroundService;
import app.download.ColumnReader;
import app.prefs.BgPrefs;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

public class AppTerminateService extends ForegroundService
{
    /**
     * Serves as the foreground notification id, and on API 26+ the string "1263811" is also the
     * channel id.
     */
    public final int notificationId = 1263811;

    @Override
    public int getNotificationId()
    {
        return notificationId;
    }

    @Override
    public Notification getNotification()
    {
        // The notification is built only once, so later calls return the cached one even if params
        // change.
        if (null == notification)
        {
            Notification tempNti = null;

            // Only a negative icon id gives the bare Notification, so id 0 still goes through the
            // builder.
            if (params.getIconId() < 0)
            {   // notification icon이 동록되어 있지 않으면 아무것도 outPut하지 않는다.
                tempNti = new Notification();
            }
            else
            {
                Notification.Builder builder = null;
                if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
                {
                    // The builder names the channel but does not create it in this method.
                    builder = new Notification.Builder(this, Integer.toString(getNotificationId()));
                }
                else
                {
                    builder = new Notification.Builder(this);
                }


                builder.setSmallIcon(params.getIconId());
                builder.setWhen(System.currentTimeMillis());
                // The notification is not cancelled by a tap and stays until the service removes
                // it.
                builder.setAutoCancel(false);
                builder.setOngoing(true); // 해당 Notification 사용자가 swipe로 bar를 없앨 수 없다.

                if (params.hasTitle())
                {
                    builder.setContentTitle(params.getTitle());
                }

                if (params.hasMessage())
                {
                    builder.setContentText(params.getMessage());
                }

                if (params.hasActivityClass())
                {
                    // A tap reopens the activity with the same flags the completion notification
                    // uses.
                    Intent iNotiIntent = new Intent(this, params.getActivityClass());
                    iNotiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, iNotiIntent, PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pendingIntent);
                }

                tempNti = builder.build();
            }

            notification = tempNti;
        }

        return notification;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onTaskCleanup()
    {
        Cursor cursor = null;
        try
        {
            BgPrefs prefs = new BgPrefs(this);
            // When the prefs report clear, nothing is queried or removed.
            if (prefs.isClear())
            {
                return;
            }

            DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            // The query is limited to the ids returned by getAllTimes.
            cursor = manager.query(new DownloadManager.Query().setFilterById(prefs.getAllTimes()));
            if (null != cursor && cursor.moveToFirst())
            {
                ColumnReader colReader = new ColumnReader();
                do
                {
                    // 성공적으로 완료된 item은 건너뛰고 나머지의 등록을 해제한다.
                    if (colReader.getStatusOrDefault(cursor) == DownloadManager.STATUS_SUCCESSFUL)
                    {
                        continue;
                    }

                    // Downloads whose id reads as negative are skipped instead of being passed to
                    // remove.
                    long id = colReader.getIdOrDefault(cursor);
                    if (id < 0)
                    {
                        continue;
                    }

                    // remove cancels the download if it is still running and deletes its entry.
                    manager.remove(id);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
        }
        finally
        {   // cursor를 close하지 않으면 에러 로그가 남는다.
            // The cursor is closed on every path, including after an exception mid-loop.
            if (null != cursor)
            {
                cursor.close();
            }
        }
    }
}
