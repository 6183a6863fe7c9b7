/*
 * Tracks a batch of file downloads through the system DownloadManager and reports when every item
 * has finished. The flow runs initialize → addItem → start → stop/resume → release. initialize
 * builds the helpers and registers this receiver for completion broadcasts. Callers add items
 * keyed by their url. start cleans up old downloads remembered in downloadStore, enqueues requests
 * and schedules PollRunnable every 3 seconds to recompute progress. onReceive queries each
 * finished download off the main thread, copies the file under baseUri, then refreshes progress
 * and notifies the listener. State and counters are shared across the caller, the scheduler thread
 * and the query task callbacks, so they are read and written under the monitor of this object, and
 * items live in a ConcurrentHashMap.
 */
package app.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import app.file.task.ExecutorTerminator;
import app.network.ConnectionListener;
import app.network.NetworkChecker;
import app.prefs.BgPrefs;
import app.signature.AppIntegrityChecker;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queues files in the DownloadManager and polls their progress
 * with a single-thread scheduler.
 */
public class DownloadTracker extends BroadcastReceiver implements ConnectionListener
{
    /**
     * The codes are ordered so that every failure state has a code of at least Failed's 6;
     * updateProgress compares codes against Failed to keep an existing failure.
     */
    public enum DownloadState
    {
        None(0),
        Ready(1),
        Process(2),
        Stop(3),
        Stopped(4),
        Completed(5),
        Failed(6),
        Failed_NotReachable(7),
        Failed_ENOSPC(8); /* No Space Left On Device */

        public int code;

        DownloadState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Within this class the state is read and written only through getState/setState, which lock
     * on this object, because the scheduler thread and the query callbacks change it too.
     */
    public DownloadState state;
    public int maxRetries;
    /**
     * updateProgress reports Failed_NotReachable after this long without progress, but only while
     * the network is also down.
     */
    public int timeout; /* msec */
    /**
     * itemCount is fixed from the map size when start runs, and the ids arrays are sized from it;
     * completedCount and failedCount are recounted from the items on each poll.
     */
    public int itemCount, completedCount, failedCount;
    /**
     * totalBytes is the sum of bytes downloaded so far over all items; lastUpdate is the
     * wall-clock time in milliseconds of the last change, used for the timeout.
     */
    public long totalBytes, lastUpdate;
    public String message;
    /**
     * Passed to the request builders as "unrestricted": true also allows mobile, roaming and
     * metered networks, false allows Wi-Fi only.
     */
    public boolean allowRoaming = false;

    public Uri baseUri;
    /**
     * Id filter for the downloads currently tracked, built by start and replaced by
     * resumeDownloads; updateProgress polls it and stop queries it.
     */
    public DownloadManager.Query query;
    public DownloadManager downloadManager;
    /**
     * Maps each item's url to its DownloadManager id through putTime, so a later start can find
     * and remove the downloads of an earlier run.
     */
    public BgPrefs downloadStore;
    public ColumnReader cursorReader;
    public DownloadController storageChecker;
    public NetworkChecker networkMonitor;
    public AppIntegrityChecker fileStore;
    public PollRunnable pollTask;
    public DownloadListener listener;
    /**
     * Keyed by the item's url string, which is matched against the uri column of each
     * DownloadManager row.
     */
    public ConcurrentHashMap<String, DownloadInfo> itemMap;
    public QueryTask queryTask;
    public ScheduledExecutorService scheduler;

    /**
     * Only networkMonitor and itemMap are created here; the manager, stores, reader, scheduler and
     * poll task come from initialize, so start, stop and release need initialize first.
     */
    public DownloadTracker()
    {
        state = DownloadState.None;
        maxRetries = 3;
        timeout = 15 * 1000;
        itemCount = completedCount = failedCount = 0;
        totalBytes = lastUpdate = 0;
        message = "";
        baseUri = null;
        query = null;
        downloadManager = null;
        downloadStore = null;
        cursorReader = null;
        storageChecker = null;
        // Built once with this object as its ConnectionListener, so it survives release and can be
        // registered again by the next initialize.
        networkMonitor = new NetworkChecker(this);
        fileStore = null;
        pollTask = null;
        listener = null;
        itemMap = new ConcurrentHashMap<>();
        queryTask = null;
        scheduler = null;
    }

    /* interface ConnectionListener implements */
    @Override
    public void onConnected()
    {
    }

    /**
     * While the state is not Process, updateProgress returns at once, so progress stops being
     * recounted until start runs again; start accepts this state because it refuses only Process.
     */
    @Override
    public void onDisconnected()
    {
        setState(DownloadState.Failed_NotReachable);
        setMessage("network not reachable");
    }

    public int getStateCode()
    {
        return getState().getCode();
    }

    private DownloadState getState()
    {
        synchronized (this)
        {
            return state;
        }
    }

    private void setState(DownloadState state)
    {
        synchronized (this)
        {
            this.state = state;
        }
    }

    private void setTimeout(int value)
    {
        synchronized (this)
        {
            timeout = value;
        }
    }

    public int getFailedCount()
    {
        synchronized (this)
        {
            return failedCount;
        }
    }

    /**
     * The first listener wins: a second call is ignored until clearListener (or release) resets
     * the field.
     */
    public void setListener(DownloadListener listener)
    {
        if (this.listener == null)
        {
            this.listener = listener;
        }
    }

    public void clearListener()
    {
        listener = null;
    }

    /**
     * Tears down in order: pending or running query task, polling scheduler, listener, stored
     * keys, network registration, caches and the receiver. downloadStore must exist from
     * initialize, and unregisterReceiver throws if this receiver is not registered, so release
     * must follow exactly one initialize.
     */
    public void release(Context context)
    {
        if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // A pending task is cancelled with interruption allowed; a running one is cancelled
            // without interrupting its thread.
            queryTask.cancel(queryTask.getStatus() == AsyncTask.Status.PENDING);
        }
        if (scheduler != null)
        {
            ExecutorTerminator.shutdownExecutor(scheduler);
            scheduler = null;
        }
        clearListener();
        if (this.downloadManager != null && isAllCompleted())
        {
            for (DownloadInfo item : itemMap.values())
            {
                try
                {
                    itemMap.remove(item.getId());
                } catch (Exception ignored)
                {
                }
            }
        }
        // Keys whose stored time is negative are dropped; the other keys are kept, so the next
        // start can still find their downloads and clean them up.
        if (!downloadStore.isClear())
        {
            String[] keys = downloadStore.getKeyNames();
            for (int i = 0; i < keys.length; i++)
            {
                if (downloadStore.getTime(keys[i]) < 0)
                {
                    downloadStore.removeKey(keys[i]);
                }
            }
        }
        if (networkMonitor != null)
        {
            networkMonitor.unregister(context);
        }
        if (storageChecker != null)
        {
            storageChecker = null;
        }
        if (cursorReader != null)
        {
            cursorReader.clearCache();
        }
        if (pollTask != null)
        {
            pollTask = null;
        }
        if (fileStore != null)
        {
            fileStore = null;
        }
        if (itemMap != null)
        {
            itemMap.clear();
        }
        // The field query is cleared after unregistering; a later start builds a new one.
        context.unregisterReceiver(this);
        baseUri = null;
        query = null;
    }

    /**
     * Initialize download resources and register this receiver
     * for the download completion broadcast.
     */
    public void initialize(Context context, Uri baseUri, boolean roaming, int timeout, int retryCount)
    {
        // Resets every counter and the state, so a tracker can be initialized again after release.
        this.allowRoaming = roaming;
        setState(DownloadState.None);
        maxRetries = retryCount;
        setTimeout(timeout);
        setItemCount(0);
        setCompletedCount(0);
        setFailedCount(0);
        setTotalBytes(0);
        setLastUpdate(0);
        setMessage("");
        this.baseUri = baseUri;
        this.query = null;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadStore != null) downloadStore = null;
        // A fresh BgPrefs is built on each call; any previous instance is dropped.
        downloadStore = new BgPrefs(context);
        cursorReader = new ColumnReader();
        storageChecker = new DownloadController(context);
        // Registration uses the roaming flag, so the monitor's idea of "connected" matches the
        // networks the requests may use.
        networkMonitor.register(context, allowRoaming, true);
        fileStore = new AppIntegrityChecker(context);
        // A new poll task and scheduler are made each time, because release shuts the previous
        // scheduler down and start needs one to schedule on.
        pollTask = new PollRunnable();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // The download provider is another app, so from Android 13 the receiver is exported.
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT)
            context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Creates a new download request
     */
    private DownloadManager.Request createRequest(Uri downloadUri, boolean unrestricted)
    {
        // Every builder hides the notification, keeps the download out of the downloads UI and
        // uses a generic binary mime type; they differ only in title and destination. Only this
        // one is called by start and resumeDownloads.
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle(downloadUri.getLastPathSegment());
        request.setDescription("");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        request.setMimeType("application/octet-stream");
        // With unrestricted false only NETWORK_WIFI is allowed; with true the flags are
        // NETWORK_WIFI | NETWORK_MOBILE, and roaming and metered use follow the same flag.
        request.setAllowedNetworkTypes(!unrestricted ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(unrestricted);
        request.setAllowedOverMetered(unrestricted);
        return request;
    }

    /**
     * Creates a new download request with destination
     */
    private DownloadManager.Request createRequestWithDestination(Uri downloadUri, Uri destinationUri, boolean unrestricted)
    {
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle(downloadUri.getLastPathSegment());
        request.setDescription("");
        // A null destination leaves the request without one instead of failing.
        if (destinationUri != null)
            request.setDestinationUri(destinationUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        request.setMimeType("application/octet-stream");
        request.setAllowedNetworkTypes(!unrestricted ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(unrestricted);
        request.setAllowedOverMetered(unrestricted);
        return request;
    }

    /**
     * Creates a new download request with title and destination
     */
    private DownloadManager.Request createRequestWithTitleDestination(Uri downloadUri, Uri destinationUri, String destinationFileTitle, boolean unrestricted)
    {
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // The caller's title replaces the url's last path segment used by the other builders.
        request.setTitle(destinationFileTitle);
        request.setDescription("");
        request.setDestinationUri(destinationUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        request.setMimeType("application/octet-stream");
        request.setAllowedNetworkTypes(!unrestricted ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(unrestricted);
        request.setAllowedOverMetered(unrestricted);
        return request;
    }

    /**
     * Creates a new download request with title
     */
    private DownloadManager.Request createRequestWithTitle(Uri downloadUri, String title, boolean unrestricted)
    {
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle(title);
        request.setDescription("");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        request.setMimeType("application/octet-stream");
        request.setAllowedNetworkTypes(!unrestricted ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(unrestricted);
        request.setAllowedOverMetered(unrestricted);
        return request;
    }

    /**
     * Is already started
     */
    public boolean isProcessing()
    {
        return (getState() == DownloadState.Process) ? true : false;
    }

    /**
     * Is processing done
     */
    public boolean isAllCompleted()
    {
        // Uses <= so a tracker with no items counts as completed; for example, before any start
        // itemCount is 0, and release then clears the map.
        return getItemCount() <= getCompletedCount();
    }

    /**
     * Returns the first row for the id, or null for a negative id, no row or any exception (a null
     * cursor included). The cursor is always closed in finally. It locks the same monitor as the
     * state accessors.
     */
    private synchronized DownloadRecord queryDownload(long downloadId)
    {
        if (downloadId < 0) return null;
        DownloadRecord result = null;
        Cursor cursor = null;
        try
        {
            cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor.moveToFirst())
            {
                if (cursor.getCount() > 0)
                {
                    result = new DownloadRecord(cursor);
                }
            }
        } catch (Exception e)
        {
            result = null;
        } finally
        {
            try
            {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            } catch (Exception ignored)
            {
            }
        }
        return result;
    }

    /**
     * Builds one record per row, in cursor order: each record is made at the current position
     * before the cursor advances, so 3 rows give an array of 3. No rows or any exception gives
     * null, never an empty array.
     */
    private synchronized DownloadRecord[] queryItems(DownloadManager.Query query)
    {
        if (query == null) return null;
        DownloadRecord[] result = null;
        Cursor cursor = null;
        try
        {
            cursor = downloadManager.query(query);
            if (cursor.moveToFirst())
            {
                int count = cursor.getCount();
                if (count > 0)
                {
                    result = new DownloadRecord[count];
                    for (int i = 0; i < count; i++)
                    {
                        result[i] = new DownloadRecord(cursor);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e)
        {
            result = null;
        } finally
        {
            try
            {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            } catch (Exception ignored)
            {
            }
        }
        return result;
    }

    private synchronized DownloadRecord[] queryItemsById(long[] ids)
    {
        // An empty id list gives null without a query.
        if (ids == null || ids.length <= 0) return null;
        return queryItems(new DownloadManager.Query().setFilterById(ids));
    }

    /**
     * Clears the download list
     */
    public boolean clearItems()
    {
        // Returns false only if clearing throws.
        boolean result = true;
        try
        {
            if (itemMap != null)
                itemMap.clear();
        } catch (Exception e)
        {
            result = false;
        }
        return result;
    }

    /**
     * Adds an item to the download list
     */
    public boolean addItem(String filename)
    {
        if (filename == null || filename.isEmpty()) return false;
        boolean result = true;
        try
        {
            if (itemMap == null) return false;
            if (!itemMap.containsKey(filename))
            {
                itemMap.putIfAbsent(filename, new DownloadInfo(filename, ""));
            }
        } catch (Exception e)
        {
            result = false;
        }
        return result;
    }

    /**
     * Removes the item from the download list
     */
    public boolean removeItem(String filename)
    {
        // Returns true even when the name was not present; false only for an empty name, a null
        // map or an exception.
        if (filename == null || filename.isEmpty()) return false;
        boolean result = true;
        try
        {
            if (itemMap == null) return false;
            if (itemMap.containsKey(filename))
            {
                itemMap.remove(filename);
            }
        } catch (Exception e)
        {
            result = false;
        }
        return result;
    }

    /**
     * Whether the item is in the download list and being processed
     */
    public boolean containsItem(String filename)
    {
        // True only for a known item that is processing; a null name makes the map throw, which is
        // caught and gives false.
        boolean result = false;
        try
        {
            if (itemMap.containsKey(filename))
            {
                result = itemMap.get(filename).isProcessing();
            }
        } catch (Throwable ignored)
        {
            result = false;
        }
        return result;
    }

    /**
     * Whether the download file exists
     */
    public boolean deleteItem(String filename)
    {
        // Deletes nothing: it returns true only for a completed item whose copy under baseUri is
        // reported as existing by fileStore; any throwable gives false.
        boolean result = false;
        try
        {
            if (itemMap.containsKey(filename))
            {
                DownloadInfo item = itemMap.get(filename);
                if (item.isCompleted())
                {
                    // The item's file name is resolved relative to baseUri.
                    String localName = Uri.withAppendedPath(baseUri, item.getFileName()).getPath();
                    result = fileStore.fileExists(localName);
                }
            }
        } catch (Throwable ignored)
        {
            result = false;
        }
        return result;
    }

    private int getTimeout()
    {
        synchronized (this)
        {
            return timeout;
        }
    }

    /**
     * Number of items to download
     */
    public int getItemCount()
    {
        synchronized (this)
        {
            return itemCount;
        }
    }

    private void setItemCount(int value)
    {
        synchronized (this)
        {
            itemCount = value;
        }
    }

    public int getCompletedCount()
    {
        synchronized (this)
        {
            return completedCount;
        }
    }

    private void setCompletedCount(int value)
    {
        synchronized (this)
        {
            completedCount = value;
        }
    }

    private void setFailedCount(int value)
    {
        synchronized (this)
        {
            failedCount = value;
        }
    }

    public long getTotalBytes()
    {
        synchronized (this)
        {
            return totalBytes;
        }
    }

    private void setTotalBytes(long value)
    {
        synchronized (this)
        {
            totalBytes = value;
        }
    }

    private long getLastUpdate()
    {
        synchronized (this)
        {
            return lastUpdate;
        }
    }

    private void setLastUpdate(long value)
    {
        synchronized (this)
        {
            lastUpdate = value;
        }
    }

    public String getMessage()
    {
        synchronized (this)
        {
            return message;
        }
    }

    private void setMessage(String value)
    {
        synchronized (this)
        {
            message = value;
        }
    }

    /**
     * Removes the download, its stored key and the local file
     */
    private void cleanupDownload(long id, String filename, String localname)
    {
        // Each of the three removals is skipped on its own: id 0 still counts as valid here, while
        // an empty name skips only its key or file step.
        if (0L <= id)
        {
            downloadManager.remove(id);
        }
        if (filename != null && !filename.isEmpty())
        {
            downloadStore.removeKey(filename);
        }
        if (localname != null && !localname.isEmpty())
        {
            fileStore.deleteFile(localname);
        }
    }

    /**
     * Start the progress completion task
     */
    public void start()
    {
        // A second start while polling is ignored; any other state, failures and Stopped included,
        // starts a new round.
        if (getState() == DownloadState.Process) return;
        // Cancel a query task that is still around
        if (queryTask != null)
        {
            if (queryTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                // Cancels a query task left over from stop, so its callback cannot mark the new
                // round Stopped.
                queryTask.cancel(true);
            }
            queryTask = null;
        }
        // Only a tracker started for the first time since initialize (state None) retries every
        // matching old download; later starts retry only failed or paused ones.
        boolean fresh = getState() == DownloadState.None;
        setState(DownloadState.Ready);
        // Items added after this point are not counted, and the ids arrays below are sized from
        // this number.
        setItemCount(itemMap.size());
        setCompletedCount(0);
        setFailedCount(0);
        setLastUpdate(System.currentTimeMillis());
        setMessage("");
        query = null;
        query = new DownloadManager.Query();
        // While offline nothing is enqueued and no polling is scheduled.
        if (!networkMonitor.isConnected())
        {
            setState(DownloadState.Failed_NotReachable);
            setMessage("network not reachable in start");
            return;
        }
        // Cleaning the old download history itself:
        if (downloadStore.getAllTimes() != null && downloadStore.getAllTimes().length > 0)
        {
            Cursor cursor = null;
            long id = 0L;
            String filename = null, localname = null;
            try
            {
                // Looks up all ids remembered from earlier runs in one query.
                cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadStore.getAllTimes()));
                if (cursor.getCount() > 0)
                {
                    // The cursor starts before the first row, so moveToNext also reads the first
                    // one.
                    while (cursor.moveToNext())
                    {
                        id = cursorReader.getIdOrDefault(cursor);
                        // Rows without a usable id or url are left untouched.
                        if (!cursorReader.isPositive(id)) continue;
                        filename = cursorReader.getUriOrEmpty(cursor);
                        if (!cursorReader.hasText(filename)) continue;
                        DownloadInfo item = itemMap.get(filename);
                        // A row whose url and id match a current item is removed only when fresh
                        // or when the item failed or was paused. A row for an unknown url or an
                        // older id is always removed along with its stored key and local file.
                        if (item != null && id == item.getId())
                        {
                            if (fresh)
                            {
                                item.retry();
                                localname = cursorReader.getLocalUriOrEmpty(cursor);
                            } else
                            {
                                // Refreshes the item from the row first, so the test below sees
                                // the manager's current status.
                                item.applyStatusCode(id, filename, cursorReader.getStatusOrDefault(cursor), cursorReader
                                        .getReasonOrDefault(cursor), cursorReader.getTotalSizeOrDefault(cursor), cursorReader
                                        .getBytesSoFarOrDefault(cursor));
                                if (!item.isProcessing() && !item.isWaiting() && !item.isCompleted() && (item.isFailedState() || item.isPaused()))
                                {
                                    item.retry();
                                    localname = cursorReader.getLocalUriOrEmpty(cursor);
                                } else continue;
                            }
                        } else
                        {
                            localname = cursorReader.getLocalUriOrEmpty(cursor);
                        }
                        // Removes the old download row, its stored key (the url) and its local
                        // file, so the retried item is enqueued again below.
                        cleanupDownload(id, filename, localname);
                    }
                }
            } catch (Exception e)
            {
                // A failed cleanup does not stop the start
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        try
        {
            // For example, with 3 items, where two are idle and one is already running, two new
            // ids are enqueued and the third keeps its id, giving count 3.
            long[] ids = new long[itemCount];
            int count = 0;
            for (DownloadInfo item : itemMap.values())
            {
                if (item == null) continue;
                // Idle, retrying or paused (stopped) items get a new request. Other items keep the
                // id they already have.
                if (item.isIdleOrRetrying() || item.isPaused())
                {
                    // Download request generation
                    Uri downloadUri = Uri.parse(item.getUri());
                    if (downloadUri == null) continue;
                    DownloadManager.Request request = createRequest(downloadUri, allowRoaming);
                    long downloadId = downloadManager.enqueue(request);
                    // A rejected enqueue leaves the item out of the filter and unstarted.
                    if (downloadId < 0) continue;
                    item.start(downloadId);
                    // The id is stored under the url, the name cleanupDownload removes it by, so that
                    // a later start can find and clean it up.
                    downloadStore.putTime(item.getUri(), downloadId);
                    ids[count++] = downloadId;
                } else
                {
                    // Items still running keep their id in the filter, so polling keeps tracking
                    // them.
                    ids[count++] = item.getId();
                }
            }
            // With no ids, the query has no id filter set.
            if (count > 0)
                query.setFilterById(ids);
            setLastUpdate(System.currentTimeMillis());
            // Polls at once, then 3 seconds after each run ends. The first run can find the state
            // still Ready and return, so counting then begins on the next tick.
            scheduler.scheduleWithFixedDelay(pollTask, 0, 3, TimeUnit.SECONDS);
            setState(DownloadState.Process);
        } catch (Exception e)
        {
            // Any exception in the enqueue loop fails the whole round with the exception's
            // message.
            setState(DownloadState.Failed);
            setMessage(e.getMessage());
        }
    }

    /**
     * Resume downloads from the paused state
     */
    public boolean resumeDownloads(boolean forceStart, boolean afterCancel)
    {
        // Acts only during polling and only while the network monitor reports a connection.
        if (getState() != DownloadState.Process) return false;
        if (!networkMonitor.isConnected()) return false;
        Cursor cursor = null;
        long id = 0L;
        String filename = null;
        try
        {
            cursor = downloadManager.query(query);
            if (cursor.getCount() > 0)
            {
                long[] ids = new long[itemCount];
                int count = 0;
                while (cursor.moveToNext())
                {
                    id = cursorReader.getIdOrDefault(cursor);
                    filename = cursorReader.getUriOrEmpty(cursor);
                    if (filename == null || filename.isEmpty()) continue;
                    DownloadInfo item = itemMap.get(filename);
                    // For each current item, a row that is not paused keeps its id. A paused row
                    // is removed with its key and local file, and then enqueued again under the
                    // same url with the new id stored.
                    if (item != null && id == item.getId())
                    {
                        if (0L <= id && item.getId() == id)
                        {
                            item.applyStatusCode(id, filename, cursorReader.getStatusOrDefault(cursor), cursorReader
                                    .getReasonOrDefault(cursor), cursorReader.getTotalSizeOrDefault(cursor), cursorReader
                                    .getBytesSoFarOrDefault(cursor));
                            if (!item.isPaused())
                            {
                                ids[count++] = id;
                                continue;
                            }
                        }
                        cleanupDownload(id, filename, cursorReader.getLocalUriOrEmpty(cursor));
                        DownloadManager.Request request = createRequest(Uri.parse(filename), allowRoaming);
                        long downloadId = downloadManager.enqueue(request);
                        downloadStore.putTime(filename, downloadId);
                        item.start(downloadId);
                        ids[count++] = downloadId;
                    }
                }
                // The filter is replaced only when at least one id was collected; otherwise the
                // previous query stays.
                if (count > 0)
                {
                    query = new DownloadManager.Query();
                    query.setFilterById(ids);
                }
            }
            // Returns true even when no rows matched; false only on an exception.
            return true;
        } catch (Exception e)
        {
            return false;
        } finally
        {
            try
            {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            } catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Try pause
     */
    public void stop()
    {
        // A repeated stop is ignored, and so is stop during an earlier stop.
        if (getState() == DownloadState.Stop || getState() == DownloadState.Stopped) return;
        setState(DownloadState.Stop);
        if (queryTask != null)
        {
            // While an earlier query task is still running, the state stays Stop and no new task
            // is made.
            if (queryTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                return;
            }
            queryTask.cancel(true);
            queryTask = null;
        }
        // The task is given the manager, the current filter and a callback that receives the
        // matching records.
        queryTask = new QueryTask(downloadManager, query, new RecordsCallback()
        {
            @Override
            public void deliver(DownloadRecord[] result)
            {
                // A null result returns before the finally, so the state then stays Stop rather
                // than Stopped.
                if (result == null) return;
                try
                {
                    long id = 0;
                    String filename = null;
                    for (int i = 0; i < result.length; i++)
                    {
                        if (result[i] != null && result[i].isValid())
                        {
                            id = result[i].getId();
                            filename = result[i].getUri();
                            DownloadInfo item = itemMap.get(filename);
                            if (item != null && item.getId() == id)
                            {
                                item.applyRecord(result[i]);
                                // Queued items lose their download and are marked paused, so a
                                // later start, which re-enqueues paused items, requests them
                                // again.
                                if (item.isQueued())
                                {
                                    cleanupDownload(id, filename, result[i].getLocalUri());
                                    item.pause();
                                }
                            }
                        }
                    }
                } catch (Exception ignored)
                {
                } finally
                {
                    // Set even when processing the records throws; polling keeps running but
                    // updateProgress does nothing outside Process.
                    setState(DownloadState.Stopped);
                }
            }
        });
        queryTask.execute();
    }

    /**
     * Try to get download status without waiting
     */
    private void updateProgress()
    {
        // Normally, nothing happens when not processing.
        if (getState() != DownloadState.Process) return;
        // B sums bytes so far, C counts completed items and F counts failed items, over all
        // tracked items.
        long B = 0;
        int C = 0, F = 0;
        // Read once into a local, so a concurrent replacement by resumeDownloads does not change
        // the filter during this call.
        DownloadManager.Query currentQuery = query;
        if (currentQuery != null)
        {
            Cursor cursor = null;
            try
            {
                cursor = downloadManager.query(currentQuery);
                if (cursor.getCount() > 0)
                {
                    long id = 0;
                    String filename = null;
                    while (cursor.moveToNext())
                    {
                        id = cursorReader.getIdOrDefault(cursor);
                        if (id < 0) continue;
                        filename = cursorReader.getUriOrEmpty(cursor);
                        DownloadInfo item = itemMap.get(filename);
                        // Rows whose id no longer matches the item's current id belong to an older
                        // request and are ignored. A finished row is left to onReceive, which
                        // completes the item once its file is copied.
                        if (item != null && item.getId() == id && cursorReader.getStatusOrDefault(cursor) != DownloadManager.STATUS_SUCCESSFUL)
                        {
                            item.applyStatusCode(id, filename, cursorReader.getStatusOrDefault(cursor), cursorReader
                                    .getReasonOrDefault(cursor), cursorReader.getTotalSizeOrDefault(cursor), cursorReader
                                    .getBytesSoFarOrDefault(cursor));
                        }
                    }
                }
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        // Sum the progress over all items.
        for (DownloadInfo item : itemMap.values())
        {
            if (item == null) continue;
            B += item.getBytesSoFar();
            if (item.isCompleted())
            {
                C++;
            } else if (item.isFailedState())
            {
                F++;
            }
        }
        // Compares the new sums with the stored ones; any change counts as progress and resets
        // lastUpdate.
        boolean noUpdate = getTotalBytes() == B && getCompletedCount() == C && getFailedCount() == F;
        boolean timedOut = false;
        if (noUpdate)
        {
            // No progress since the last change: time out once the network is gone.
            timedOut = getTimeout() <= (System.currentTimeMillis() - getLastUpdate()) && !networkMonitor.isConnected();
        } else
        {
            setLastUpdate(System.currentTimeMillis());
        }
        if (getCompletedCount() != C)
        {
            setCompletedCount(C);
        }
        if (getFailedCount() != F)
        {
            setFailedCount(F);
        }
        if (getTotalBytes() != B)
        {
            setTotalBytes(B);
        }
        // To figure out what state is currently being handled.
        if (getState() == DownloadState.Process)
        {
            // Completion is checked before failure: with 3 items, C 3 completes the round; C 2 and
            // F 1 fail it.
            if (getItemCount() <= getCompletedCount())
            {
                setState(DownloadState.Completed);
            } else if (0 < getFailedCount())
            {
                // Do not use duplicated state error
                if (getStateCode() >= DownloadState.Failed.getCode()) return;
                // A single failed item fails the whole download
                setState(DownloadState.Failed);
            } else
            {
                if (timedOut)
                {
                    setState(DownloadState.Failed_NotReachable);
                    setMessage("timeout in update");
                }
                return;
            }
        }
    }

    /* interface BroadcastReceiver implements */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts without an action are ignored.
        String action = intent.getAction();
        if (action == null || action.isEmpty())
        {
            return;
        }
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        {
            // A missing id extra gives -1 and the broadcast is ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (id < 0) return;
            // Query the registered downloads.
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            new QueryTask(this.downloadManager, query, new RecordsCallback()
            {
                @Override
                public void deliver(DownloadRecord[] result)
                {
                    if (result != null)
                    {
                        String filename = null;
                        DownloadInfo item = null;
                        try
                        {
                            if (result.length > 0)
                            {
                                // An invalid record goes to the catch below and fails the whole
                                // tracker.
                                if (!result[0].isValid()) throw new Exception("download request is invalid");
                                filename = result[0].getUri();
                                item = itemMap.get(filename);
                                // A broadcast for another url or an older id updates no item, but
                                // progress is still recounted below.
                                if (item != null && item.getId() == result[0].getId())
                                {
                                    // The reason is read before applyRecord, and a failed item is
                                    // finished with that reason code as text.
                                    int reason = result[0].getReason();
                                    item.applyRecord(result[0]);
                                    if (item.isFailedState())
                                    {
                                        item.finish(String.valueOf(reason));
                                    } else if (item.isCompleted())
                                    {
                                        // Copy the downloaded file under the base uri.
                                        if (!fileStore.copyFile(Uri.parse(result[0].getLocalUri()), Uri.withAppendedPath(baseUri, item
                                                .getFileName())))
                                            throw new Exception("failed to save the downloaded request");
                                        item.finish("");
                                    }
                                }
                                // Checked on every broadcast, so the listener may be called more
                                // than once after everything has completed. The progress is
                                // brought up to date first, so the last broadcast sees every item.
                                updateProgress();
                                if (isAllCompleted())
                                {
                                    if (listener != null)
                                        listener.onDownloadCompleted();
                                }
                            }
                        } catch (Exception e)
                        {
                            // The item is finished with the error text only when it was found; the
                            // tracker's state and message are set either way.
                            if (item != null)
                                item.finish(e.getMessage());
                            setState(DownloadState.Failed);
                            setMessage(e.getMessage());
                        }
                    }
                }
            }).execute();
        }
    }

    /**
     * Scheduled by start at a fixed delay. Each run only delegates to updateProgress, which does
     * nothing outside Process, so it keeps ticking after stop until release shuts the scheduler
     * down.
     */
    public class PollRunnable implements Runnable
    {
        public PollRunnable()
        {
        }

        @Override
        public void run()
        {
            updateProgress();
        }
    }
}
