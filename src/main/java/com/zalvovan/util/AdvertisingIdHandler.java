/*
 * Looks up the device advertising ID through the Play services AdvertisingIdClient whenever a
 * message reaches this handler, and passes the ID and the limit-ad-tracking flag to a callback.
 * The lookup blocks and runs on the thread of the looper given to the constructor. Each message
 * leads to one lookup and at most one callback, whatever the message holds.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * GAID(Google Advertising Id) 로딩할 핸들러
 */
public class AdvertisingIdHandler extends Handler {

    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId, boolean isLimitAdTrackingEnabled);
    }

    /**
     * Set once by the constructor and read on every message; a null callback still does the lookup
     * but reports nothing.
     */
    Context context;
    AdvertisingIdCallback advertisingIdCallback;

    public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback advertisingIdCallback) {
        super(looper);

        this.context = context;
        this.advertisingIdCallback = advertisingIdCallback;
    }

    @Override
    public void handleMessage(Message msg) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        if (advertisingIdCallback != null) {
            // After any of the three caught failures idInfo stays null, and the callback still
            // runs, with "" and false.
            String advertisingId = "";
            boolean isLimitAdTrackingEnabled = false;
            if (idInfo != null) {
                advertisingId = idInfo.getId();
                isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
            }
            advertisingIdCallback.onReceived(advertisingId, isLimitAdTrackingEnabled);
        }
    }
}
