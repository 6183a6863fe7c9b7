/*
 * Caches SKU lists and their revision numbers in a SharedPreferences file whose name is
 * prefixAppCode. saveSkuList wraps the given JSON array text in an object under "list" and stores
 * it under a key built from the load type and app code. loadSkuList and isSkuList read it back
 * through loadSkuArray, which locks on the class while reading. A load type of "ALL" (any case)
 * selects the sign-in key; any other value selects the plain key. Revision numbers are stored
 * separately under a key that embeds the load type text exactly as given.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {

    private static final String TAG = "CacheManager";
    private static final String SKULIST = "skulist";
    private static final String SKULIST_SIGNIN = "skulist_signIn";
    /**
     * Revision keys use loadType verbatim, so "ALL" and "all" map to different revision entries
     * even though both select the same list key.
     */
    private static final String PREFIX_SKU_REVISION = "skulist_revision_";
    private static final String LIST = "list";

    //---------------------------
    // private
    //---------------------------
    private static SharedPreferences createPreference(Context context, String prefix) {
        // An empty or null prefix falls back to the app's default preferences file; a null context
        // gives null.
        return PreferencesManager.create(context, prefix);
    }

    /**
     * Returns null when the key is absent, holds an empty string, or does not parse as an object
     * with a "list" array; parse errors are printed, not thrown.
     */
    private static JSONArray loadSkuArray(Context context, String prefixAppCode, String key) {
        String listSku;

        // Only the read is done under the class lock; parsing happens afterwards on a local copy
        // of the string.
        synchronized (CacheManager.class) {
            SharedPreferences preference = createPreference(context, prefixAppCode);
            listSku = preference.getString(key, "");
        }

        // getString defaults to "", so a missing key and a stored empty string both end here.
        if (listSku.length() == 0) {
            return null;
        }

        JSONArray array = null;

        try {
            JSONObject jObject = new JSONObject(listSku);
            array = jObject.getJSONArray(LIST);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }


    //---------------------------
    // public methods
    //---------------------------
    public static void saveSkuList(Context context, String appCode, String prefixAppCode,
                                   String loadType, String skuString, long revisionString)
    {
        if (context == null)
        {
            return;
        }
    
        if (TextUtils.isEmpty(prefixAppCode) || TextUtils.isEmpty(loadType)) {
            return;
        }
    
        //success
        JSONObject jObject = new JSONObject();
    
        try {
            // skuString must parse as a JSON array; if it does not, nothing is written, not even
            // the revision.
            jObject.put(LIST, new JSONArray(skuString));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String key;
        // equalsIgnoreCase throws if loadType were null, but the emptiness check above already
        // returned in that case.
        if (loadType.equalsIgnoreCase("ALL")) {
            key = SKULIST_SIGNIN;
        } else {
            key = SKULIST;
        }

        SharedPreferences preference = createPreference(context, prefixAppCode);
        SharedPreferences.Editor editor = preference.edit();

        // For example, loadType "all" and appCode "A1" give the key "skulist_signIn_A1"; a null
        // appCode becomes the text "null" by string concatenation.
        key += "_" + appCode;
        editor.putString(key, jObject.toString());


        //save revision
        if (revisionString != 0) {
            key=PREFIX_SKU_REVISION + loadType + "_" + appCode;
            editor.putLong(key, revisionString);
        } else {
            Log.d(TAG, "iapUseRevision is false. revision is not saved.");
        }

        // The list and the revision go through one editor, so they are applied together.
        editor.apply();
    }

    /**
     * Returns an empty list when nothing is cached, and null if any element is not a JSON object.
     * loadType must not be null.
     */
    public static List<IAPSku> loadSkuList(Context context, String appCode, String prefixAppCode, String loadType) {
        JSONArray array = null;
        String key;
        List<IAPSku> skulist = null;

        try {
            skulist = new ArrayList<>();

            if (loadType.equalsIgnoreCase("ALL")) {
                key = SKULIST_SIGNIN;
            } else {
                key = SKULIST;
            }

            key += "_" + appCode;
            array = loadSkuArray(context, prefixAppCode, key);

            if (array != null) {
                JSONObject object;

                for (int i = 0; i < array.length(); i++) {
                    object = array.getJSONObject(i);
                    skulist.add(new IAPSku(object));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return skulist;
    }

    /**
     * Checks only the non-"ALL" key, so a cached sign-in list does not count here.
     */
    public static boolean isSkuList(Context context, String appCode, String prefixAppCode) {
        String key = SKULIST + "_" + appCode;
        JSONArray array = loadSkuArray(context, prefixAppCode, key);
        // True even for a stored empty array, as long as the stored value parses.
        return array != null ? true : false;
    }


    /**
     * Returns 0 for a null context, empty arguments or no stored revision; 0 is also the value
     * saveSkuList treats as "no revision".
     */
    public static long loadSkuListRevision(Context context, String appCode, String prefixAppCode, String loadType)
    {
        if (context == null)
            return 0;

        if (TextUtils.isEmpty(prefixAppCode) || TextUtils.isEmpty(loadType))
            return 0;

        SharedPreferences preference = createPreference(context, prefixAppCode);
        String key = PREFIX_SKU_REVISION + loadType + "_" + appCode;

        return preference.getLong(key,0);
    }

    /**
     * Removes only the revision; the cached SKU list stays.
     */
    public static void removeRevision(Context context, String appCode, String prefixAppCode, String loadType)
    {

        if (context == null)
            return;

        if (TextUtils.isEmpty(prefixAppCode) || TextUtils.isEmpty(loadType))
            return;

        SharedPreferences preference =  createPreference(context, prefixAppCode);
        String key = PREFIX_SKU_REVISION + loadType + "_" + appCode;
        if (preference.contains(key))
        {
            SharedPreferences.Editor editor = preference.edit();
            editor.remove(key);
            editor.apply();
        }
    }
}
