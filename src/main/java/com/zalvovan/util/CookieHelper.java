/*
 * Writes and expires WebView cookies through android.webkit.CookieManager, for single names, whole
 * maps and fixed sets of domains. The set helpers write an URL-encoded name=value with path=/, a
 * domain attribute and sessionOnly=TRUE, then flush. The clear helpers read a domain's cookie
 * string and rewrite matching names with an empty value and a past expiry. The domain-set methods
 * apply one of these to six built-in domains plus any from a resource named by a meta-data entry.
 * Two static flags hold start state shared by all methods.
 */
package com.zalvovan.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CookieHelper {
	
    private static final String TAG = "CookieHelper";

    /**
     * isStartSync is used only by start(); isStart is raised by startSync(), reset by stop(), and
     * checked by the set and clear methods.
     */
    private static boolean isStartSync = false;
    private static boolean isStart = false;

    /**
     * Creates the CookieSyncManager for the context and starts its sync once; later calls return
     * at once because isStartSync is never reset, not even by stop().
     */
    public static void start(Context context) {
        if (isStartSync) return;

        CookieSyncManager.createInstance(context).startSync();
        isStartSync = true;
    }

    /**
     * Only raises isStart: the context is not used, and a second call before stop() does nothing.
     */
    public static void startSync(Context context) {
        if (isStart) return;

        isStart = true;
    }

    /**
     * Resets isStart, so the next set or clear call runs startSync again; it does not touch the
     * sync begun by start().
     */
    public static void stop() {
        if (!isStart) return;

        isStart = false;
    }

    /**
     * Writes one cookie and flushes at once. Example: key "lang", value "a b", domain "d" writes
     * "lang=a+b; path=/; domain=d; sessionOnly=TRUE;", since URLEncoder turns a space into +. A
     * null value makes encode throw, which the catch only prints, so nothing is written.
     */
    public static void setCookie(Context context, String domain, String key, String value) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if (!isStart) startSync(context);

        try {
            CookieManager.getInstance().setCookie(domain, String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", key, URLEncoder.encode(value, "UTF-8"), domain));
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same map to six built-in domains, each bare and with a leading dot. It then
     * writes to every domain in the string array whose resource id the meta-data lookup returns; 0
     * means no extra domains.
     */
    public static void setZalvovanCookies(Context context, Map<String, String> map) {
        setCookies(context, "zalvovan.net", map);
        setCookies(context, ".zalvovan.net", map);
        setCookies(context, "zalvovan.com", map);
        setCookies(context, ".zalvovan.com", map);
        setCookies(context, "zalvovan.com.cn", map);
        setCookies(context, ".zalvovan.com.cn", map);

        int domainArrResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
        if (domainArrResId != 0) {
            String[] domainArr = context.getResources().getStringArray(domainArrResId);
            for (String domain : domainArr) {
                setCookies(context, domain, map);
            }
        }
    }

    /**
     * Walks the same domain list as the map setter above, expiring every cookie on each domain.
     */
    public static void clearZalvovanCookies(Context context) {
        clearCookiesForDomain(context, "zalvovan.net");
        clearCookiesForDomain(context, ".zalvovan.net");
        clearCookiesForDomain(context, "zalvovan.com");
        clearCookiesForDomain(context, ".zalvovan.com");
        clearCookiesForDomain(context, "zalvovan.com.cn");
        clearCookiesForDomain(context, ".zalvovan.com.cn");

        int domainArrResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
        if (domainArrResId != 0) {
            String[] domainArr = context.getResources().getStringArray(domainArrResId);
            for (String domain : domainArr) {
                clearCookiesForDomain(context, domain);
            }
        }
    }

    /**
     * Same domain walk, expiring only the cookie named key on each domain.
     */
    public static void clearZalvovanCookie(Context context, String key) {
        clearCookieForDomain(context, "zalvovan.net", key);
        clearCookieForDomain(context, ".zalvovan.net", key);
        clearCookieForDomain(context, "zalvovan.com", key);
        clearCookieForDomain(context, ".zalvovan.com", key);
        clearCookieForDomain(context, "zalvovan.com.cn", key);
        clearCookieForDomain(context, ".zalvovan.com.cn", key);

        int domainArrResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
        if (domainArrResId != 0) {
            String[] domainArr = context.getResources().getStringArray(domainArrResId);
            for (String domain : domainArr) {
                clearCookieForDomain(context, domain, key);
            }
        }
    }
    
    /**
     * The caller's map is changed: NS_Lang is added or overwritten with the default locale, e.g.
     * "en_US". A null map is replaced by a new one holding only that entry, so the domain-set
     * caller writes NS_Lang on every domain it walks.
     */
    public static void setCookies(Context context, String domain, Map<String, String> map) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if (!isStart) startSync(context);
        
        if (map == null) map = new HashMap<>();
        map.put("NS_Lang", Locale.getDefault().toString());
        
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie acceptance is switched on at each call, before any write in the loop.
        cookieManager.setAcceptCookie(true);
        
        Set<String> keys = map.keySet();

        for (String key : keys) {
            String value = map.get(key);
            // Null or empty values are written as an empty value, e.g. "k=; path=/; ...", and an
            // encoding failure for one key is only printed, so the loop always goes on to the next
            // key.
            if (TextUtils.isEmpty(value)) {
                value = "";
            }

            try {
                cookieManager.setCookie(domain, String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", key, URLEncoder.encode(value, "UTF-8"), domain));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One flush after all keys, instead of one per cookie as in setCookie.
        CookieManager.getInstance().flush();
    }

    public static void clearCookiesForDomain(Context context, String domain) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if (!isStart) startSync(context);

        CookieManager cookieManager = CookieManager.getInstance();

        // getCookie returns null when no cookie matches the domain, and then the method returns
        // without flushing.
        String cookiesString = cookieManager.getCookie(domain);
        if (cookiesString == null) return;

        // The string has the form "a=1; b=2", so pieces keep a leading space and the name is
        // trimmed: " b=2" yields "b". A piece such as "=" splits to an empty array and is skipped.
        String[] cookies = cookiesString.split(";");
        for (String cookie : cookies) {
            String[] cookieParts = cookie.split("=");
            if (cookieParts.length > 0) {
                // Each name gets an empty value and a past expiry, written once without attributes
                // and once more below with them.
                String clearCookieString = cookieParts[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                cookieManager.setCookie(domain, clearCookieString);
                // The cookies set here carry a domain attribute, and only a write with the same
                // domain and path expires them.
                cookieManager.setCookie(domain, clearCookieString + " path=/; domain=" + domain + ";");
            }
        }

        CookieManager.getInstance().flush();
    }

    public static void clearCookieForDomain(Context context, String domain, String key) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if (!isStart) startSync(context);

        CookieManager cookieManager = CookieManager.getInstance();

        String cookiesString = cookieManager.getCookie(domain);
        if (cookiesString == null) return;

        String[] cookies = cookiesString.split(";");
        for (String cookie : cookies) {
            String[] cookieParts = cookie.split("=");
            if (cookieParts.length > 0) {
                // Names are compared exactly after trimming, and only the first match is expired
                // before the loop breaks.
                if (cookieParts[0].trim().equals(key)) {
                    String clearCookieString = cookieParts[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                    cookieManager.setCookie(domain, clearCookieString);
                    cookieManager.setCookie(domain, clearCookieString + " path=/; domain=" + domain + ";");
                    break;
                }
            }
        }

        CookieManager.getInstance().flush();
    }

}
