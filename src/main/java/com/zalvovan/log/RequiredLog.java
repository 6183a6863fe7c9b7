package com.zalvovan.log;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields every game log carries, which LogManager merges under each record: who (player,
 * world, region, countries), the game and SDK, the device, and the LogExtensionCache entries. They
 * are read anew for each copy, so a record always carries the session as it is when it is queued.
 */
public class RequiredLog implements IRequest {
    private static final RequiredLog instance = new RequiredLog();

    public static RequiredLog getInstance() {
        return instance;
    }

    /**
     * A new object on each call, with values read at call time, so a change to one record never
     * touches another.
     */
    public JSONObject getRequiredLogJSONCopy() {
        JSONObject json = new JSONObject();
        SessionImpl session = SessionImpl.getInstance();
        try {
            // JSONObject.put with a null value removes the key, so an unset player ID, world and
            // so on is left out rather than sent as null.
            json.put("I_PID", session.getPlayerID());
            json.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
            json.put("I_World", session.getWorld());
            json.put("I_Region", session.getRegion());
            json.put("I_CountryCode", session.getCountryCode());
            json.put("I_JoinedCountryCode", session.getJoinedCountryCode());
            json.put("I_Language", ConfigurationImpl.getInstance().getLanguage());
            json.put("I_SDKVersion", com.zalvovan.Configuration.getSDKVersion());
            json.put("I_OS", "Android");
            json.put("I_OSVersion", Build.VERSION.RELEASE);
            json.put("I_DeviceModel", Utils.getDeviceModelName());
            json.put("I_TimeZone", Utils.getTimeZoneOnLog());
            // Extension entries are put last, so an entry with the same name overrides the field
            // above.
            for (String key : LogExtensionCache.getInstance().keySet()) {
                json.put(key, LogExtensionCache.getInstance().get(key));
            }
        } catch (JSONException e) {
            // Only logged: the fields put before the failure are still returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Empty because the fields are read for each record, so no lifecycle or session event needs
     * handling.
     */
    @Override public void onResume() {}
    @Override public void onPause() {}
    @Override public void onStop() {}
    @Override public void onDestroy() {}
    @Override public void onConfigurationChanged(Configuration newConfig) {}
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override public void onCreatedSession() {}
    @Override public void onInitializedSession() {}
    @Override public void onSignedSession() {}
    @Override public void onUpdatedSession(int updateReason) {}
}
