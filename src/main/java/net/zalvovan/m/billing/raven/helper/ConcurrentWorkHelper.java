/*
 * Runs a list of ConcurrentWork items and calls one FinishAllListener on the main thread once
 * every work has signalled finish, the timeout has passed, or waiting was interrupted. A
 * background thread attaches a finish listener to each work, starts the works in list order, and
 * blocks on a CountDownLatch sized to the list. Each finish signal counts the latch down by one.
 * The listener is not told which of these endings happened.
 */
package net.zalvovan.m.billing.raven.helper;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConcurrentWorkHelper {
    private static final String TAG = "ConcurrentWorkHelper";

    public interface FinishAllListener {
        void onFinishAll();
    }

    public static void waitForAllDone(final List<ConcurrentWork> workList, final FinishAllListener listener) {
        // The default timeout is 15 seconds.
        waitForAllDone(workList, 15, listener);
    }

    public static void waitForAllDone(final List<ConcurrentWork> workList, final long timeoutSec, final FinishAllListener listener) {
        if ((workList == null) || (workList.size() == 0)) {
            Log.d(TAG, "workList null or empty.");
            // An empty or null list still gets its callback, posted to the main looper so it
            // arrives asynchronously, just as in the non-empty case.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinishAll();
                }
            });
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = workList.size();
                Log.d(TAG, "[" + Thread.currentThread().getName() + "-" +
                        this.hashCode() + "] " + size + " works Start.");

                // One count per work, so three works need three onFinish calls before await
                // returns true.
                final CountDownLatch countDownLatch = new CountDownLatch(size);
                for (ConcurrentWork work : workList) {
                    Log.d(TAG, "[" + this.hashCode() + "-" +
                            work.hashCode() + "] work Run.");

                    work.setFinishListener(new ConcurrentWork.FinishListener() {
                        @Override
                        public void onFinish() {
                            Log.d(TAG, "[" + work.hashCode() + "] work Finish. (" +
                                    (countDownLatch.getCount() - 1) + ")");
                            countDownLatch.countDown();
                        }
                    });
                    // Each run is called on this background thread, so a work that finishes inside
                    // run has already counted down before the next work starts.
                    work.run();
                }

                try {
                    if (countDownLatch.await(timeoutSec, TimeUnit.SECONDS)) {
                        Log.d(TAG, "[" + Thread.currentThread().getName() + "-" +
                                this.hashCode() + "] " + size + " works Done.");
                    } else {
                        Log.d(TAG, "[" + Thread.currentThread().getName() + "-" +
                                this.hashCode() + "] Timeout. " +
                                countDownLatch.getCount() + "/" + size);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // This is posted after completion, timeout or interrupt alike, so each call of
                // waitForAllDone posts the listener once.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinishAll();
                    }
                });
            }
        }).start();
    }
}
