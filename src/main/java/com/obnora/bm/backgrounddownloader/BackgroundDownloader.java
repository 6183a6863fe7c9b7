/*
 * Wraps a DownloadTracker for one activity so that downloads can run in the background with a
 * foreground service and an optional completion notification. The constructor keeps the
 * application context, the activity class and the app icon, and prepares an intent for
 * AppTerminateService carrying the icon and activity class. initialize creates the cache
 * directory, configures the tracker and adds the title, message and channel name to that intent.
 * start runs the tracker and then the service, while stop and deinitialize stop the service and
 * cancel the completion notification. After setCompletionNotificationData enables it,
 * onDownloadCompleted stops the service and posts a notification, and most calls swallow
 * exceptions and return false.
 */
package com.obnora.bm.backgrounddownloader;

import app.notification.ChannelHelper;
import app.notification.NotificationKeys;
import app.download.DownloadListener;
import app.download.DownloadTracker;
import app.prefs.NotificationPrefs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import com.obnora.bm.backgrounddownloader.appterminate.AppTerminateService;

import java.io.File;

public class BackgroundDownloader implements DownloadListener
{
    /**
     * One id is used to post and cancel the completion notification, and on API 26+ it is also the
     * channel id, Integer.toString(6617) giving "6617".
     */
    public final int COMPLETION_NOTIFY_ID = 6617;

    public Context mContext = null;
    public DownloadTracker mBMDownloadManager = null;

    /**
     * Stays null if the constructor's setup threw, in which case every service helper returns
     * without acting.
     */
    public Intent mAppTerminateServiceIntent = null;
    public Class<?> mActivityClass = null;

    public boolean mNotifyCompletion = false;
    public int mNotificationIconId = 0;
    public String mNotificationName = "";
    public String mNotificationTitle = "";
    public String mNotificationMessage = "";
    public String mNotificationButtonText = "";

    /**
     * Matches running services by the AppTerminateService class name and returns false when the
     * context or intent is missing or when the query throws.
     */
    private boolean IsRunningAppTerminateService()
    {
        if (null == mContext || null == mAppTerminateServiceIntent)
        {
            return false;
        }

        try
        {
            final String NAME = AppTerminateService.class.getName();
            ActivityManager manager =
                    (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (NAME.equals(service.service.getClassName()))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    private void StartAppTerminateService()
    {
        // The service is skipped when the tracker has nothing in progress, when there is no
        // intent, or when it already runs, so start never launches a second copy.
        if (!mBMDownloadManager.isProcessing())
        {
            return;
        }
        else if (null == mAppTerminateServiceIntent)
        {
            return;
        }
        else if (IsRunningAppTerminateService())
        {
            return;
        }

        // From API 26 on, the start goes through startForegroundService; older versions use a
        // plain startService.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
        {
            mContext.startForegroundService(mAppTerminateServiceIntent);
        }
        else
        {
            mContext.startService(mAppTerminateServiceIntent);
        }
    }

    private void StopAppTerminateService()
    {
        if (null == mAppTerminateServiceIntent)
        {
            return;
        }

        mContext.stopService(mAppTerminateServiceIntent);
    }

    public BackgroundDownloader(Activity iActivity)
    {
        mContext = iActivity.getApplicationContext();
        mActivityClass = iActivity.getClass();
        mBMDownloadManager = new DownloadTracker();

        try
        {
            ApplicationInfo applicationInfo = iActivity.getApplicationInfo();
            // The app's own icon becomes the small icon of both the service notification and the
            // completion notification.
            mNotificationIconId = applicationInfo.icon;

            mAppTerminateServiceIntent = new Intent(iActivity, AppTerminateService.class);
            mAppTerminateServiceIntent.putExtra(NotificationKeys.ICON_ID_KEY, mNotificationIconId);
            mAppTerminateServiceIntent.putExtra(NotificationKeys.ACTIVITY_CLASS_KEY, iActivity.getClass());
        }
        catch (Exception e)
        {
            // A failure here only disables the service: downloads still work, but service start
            // and stop turn into no-ops.
            mAppTerminateServiceIntent = null;
        }
    }

    public void deinitialize()
    {
        try
        {
            // Release, service stop and cancel share one try, so an exception from release skips
            // the last two steps.
            if (null != mBMDownloadManager)
            {
                mBMDownloadManager.release(mContext);
            }
            StopAppTerminateService();
            ((NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE)).
                    cancel(COMPLETION_NOTIFY_ID);
        }
        catch (Exception e)
        {   // do nothing
        }
    }

    public boolean initialize(String iRootPath,
                              int iThreadCount,
                              int iTimeoutSecond,
                              boolean iIsEnableForeground,
                              String iTitle,
                              String iText,
                              String iChannelName)
    {
        try
        {
            File fileCache = new File(iRootPath);
            // The result is ignored, so a directory that already exists is accepted.
            fileCache.mkdirs(); // 생성되어 있으면 return false
            // The timeout is given in seconds and passed on in milliseconds, so 30 becomes 30000.
            mBMDownloadManager.initialize(mContext,
                                          Uri.fromFile(fileCache),
                                          iIsEnableForeground,
                                          iTimeoutSecond * 1000, // millisecond
                                          iThreadCount);

            if (null != mAppTerminateServiceIntent)
            {
                // Old title and message are removed before the new ones are put, and the channel
                // name is simply put, which replaces any earlier value under that key.
                if (mAppTerminateServiceIntent.hasExtra(NotificationKeys.TITLE_KEY))
                {
                    mAppTerminateServiceIntent.removeExtra(NotificationKeys.TITLE_KEY);
                }
                if (mAppTerminateServiceIntent.hasExtra(NotificationKeys.MESSAGE_KEY))
                {
                    mAppTerminateServiceIntent.removeExtra(NotificationKeys.MESSAGE_KEY);
                }
                mAppTerminateServiceIntent.putExtra(NotificationKeys.TITLE_KEY, iTitle);
                mAppTerminateServiceIntent.putExtra(NotificationKeys.MESSAGE_KEY, iText);
                mAppTerminateServiceIntent.putExtra(NotificationKeys.CHANNEL_NAME_KEY, iChannelName);
            }

            // The channel name is also saved in NotificationPrefs, apart from the intent extra.
            new NotificationPrefs(mContext).setChannelName(iChannelName);
        }
        catch (Exception e)
        {
            // Any exception makes initialize return false, even if some extras were already
            // updated.
            return false;
        }

        return true;
    }

    public boolean addRequest(String iUrl)
    {
        try
        {
            return mBMDownloadManager.addItem(iUrl);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean addRequests(String[] iUrls)
    {
        // Because &= does not short-circuit, every URL is tried: with three URLs where only the
        // second fails, the first and third are added and the result is false. An empty array
        // gives true.
        boolean bRet = true;

        for (int i = 0; i < iUrls.length; i++)
        {
            bRet &= addRequest(iUrls[i]);
        }

        return bRet;
    }

    public boolean removeRequest(String iUrl)
    {
        try
        {
            return mBMDownloadManager.removeItem(iUrl);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean removeRequests(String[] iUrls)
    {
        boolean bRet = true;

        // Same rule as addRequests: every URL is tried, and the result is true only if all
        // removals succeed.
        for (int i = 0; i < iUrls.length; i++)
        {
            bRet &= removeRequest(iUrls[i]);
        }

        return bRet;
    }

    public boolean clearRequests()
    {
        try
        {
            return mBMDownloadManager.clearItems();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean restart(boolean iRestartSuccess, boolean iRestartFail)
    {
        try
        {
            // The two flags tell the tracker whether to run again the items that succeeded and the
            // items that failed.
            return mBMDownloadManager.resumeDownloads(iRestartSuccess, iRestartFail);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The tracker is started first, so the service's isProcessing check sees this run's state.
     */
    public void start()
    {
        try
        {
            mBMDownloadManager.start();
            // If the tracker reports nothing in progress, no service is started and nothing
            // signals it.
            StartAppTerminateService();
        }
        catch (Exception e)
        {
        }
    }

    public void stop(boolean iWaitComplete)
    {
        try
        {
            // Tracker stop, service stop and notification cancel share one try, so a failure early
            // on skips the rest.
            mBMDownloadManager.stop();
            StopAppTerminateService();
            ((NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE)).
                    cancel(COMPLETION_NOTIFY_ID);
        }
        catch (Exception e)
        {
        }
    }

    public int getStatus()
    {
        // These getters have no try, so exceptions from the tracker reach the caller.
        return mBMDownloadManager.getStateCode();
    }

    public String getErrorMessage()
    {
        return mBMDownloadManager.getMessage();
    }

    public int getCount()
    {
        return mBMDownloadManager.getItemCount();
    }

    public int getCompletedCount()
    {
        return mBMDownloadManager.getCompletedCount();
    }

    public int getFailedCount()
    {
        return mBMDownloadManager.getFailedCount();
    }

    public long getProgressBytes()
    {
        return mBMDownloadManager.getTotalBytes();
    }

    public void setCompletionNotificationData(boolean iNotifyCompletion,
                                              String iName,
                                              String iTitle,
                                              String iMessage,
                                              String iButtonText)
    {
        mNotifyCompletion = iNotifyCompletion;
        // All four texts are cleared first, so turning notifications off also drops earlier texts.
        mNotificationName = mNotificationTitle = mNotificationMessage = mNotificationButtonText = "";
        if (iNotifyCompletion)
        {
            mNotificationName = iName;
            mNotificationTitle = iTitle;
            mNotificationMessage = iMessage;
            mNotificationButtonText = iButtonText;
            // A null or empty message turns notifications off: (true, "n", "t", "", "b") stores
            // the texts but leaves mNotifyCompletion false.
            if (null == mNotificationMessage || mNotificationMessage.isEmpty())
            {
                mNotifyCompletion = false;
            }
        }
        if (mNotifyCompletion && null != mBMDownloadManager)
        {
            // The listener is set only when notifications are enabled and is not removed here, so
            // a later disable relies on the mNotifyCompletion check in onDownloadCompleted.
            mBMDownloadManager.setListener(this);
        }
    }

    public boolean startRequest(String iRequestId)
    {
        boolean bRet = true;

        return bRet;
    }

    /**
     * The answer comes from deleteItem on the tracker, which only checks that the completed item's
     * file exists; the entry stays.
     */
    public boolean isRequestCompleted(String iRequestId)
    {
        return mBMDownloadManager.deleteItem(iRequestId);
    }

    public boolean isRequestProcess(String iRequestId)
    {
        return mBMDownloadManager.containsItem(iRequestId);
    }

    @Override
    public void onDownloadCompleted()
    {
        if (null == mBMDownloadManager)
        {
            return;
        }

        if (mNotifyCompletion)
        {
            // With notifications enabled, the service is stopped before posting. When they are
            // off, this method leaves the service running.
            StopAppTerminateService();

            try
            {   // 작업이 완료되면 notification을 발생시킨다.
                Notification.Builder builder = null;
                if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
                {
                    ChannelHelper channel = new ChannelHelper(mContext);
                    // The channel is created on each completion, under the id the builder uses.
                    channel.createChannel(COMPLETION_NOTIFY_ID,
                            mNotificationName,
                            ChannelHelper.ChannelImportance.Low,
                            ChannelHelper.ChannelVisibility.Private,
                            true,
                            true);

                    builder = new Notification.Builder(mContext, Integer.toString(COMPLETION_NOTIFY_ID));
                }
                else
                {
                    builder = new Notification.Builder(mContext);
                    // Before API 26 there is no channel, so vibration is set on the builder
                    // instead.
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }

                builder.setSmallIcon(mNotificationIconId);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(mNotificationTitle);

                builder.setContentText(mNotificationMessage);

                // Auto-cancel removes it on tap, while ongoing keeps the user from swiping it
                // away.
                builder.setAutoCancel(true); // cancel sign 동작
                builder.setOngoing(true);

                // The target is the activity class also given to the service.
                Intent iNotiIntent = new Intent(mContext, mActivityClass);
                // These flags bring an existing instance of the activity to the front instead of
                // stacking a new one.
                iNotiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, iNotiIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);

                NotificationManager manager =
                        (NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
                // Posting under the same id replaces an earlier completion notification, and stop
                // and deinitialize cancel it by this id.
                manager.notify(COMPLETION_NOTIFY_ID, builder.build());
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void onDownloadFailed(String iFailedUrl)
    {   // do nothing
    }
}
