/*
 * Writes the given key/value pairs, plus a locale cookie, into the WebView CookieManager. It does
 * this for a fixed set of hosts and for extra domains listed in a string-array resource named by
 * app meta-data. Each domain is written one cookie at a time and then flushed.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.res.Resources
import android.webkit.CookieManager

import com.zalvovan.Log
import com.zalvovan.util.Utils

import java.net.URLEncoder
import java.util.Locale

internal object CookieUtil {

    private val TAG = CookieUtil::class.java.name

    fun setZalvovanCookies(context: Context, values: Map<String, String>) {
        setCookie("gamehub.example",   values)
        setCookie(".gamehub.example",  values)
        setCookie("playsite.example",   values)
        setCookie(".playsite.example",  values)
        setCookie("playsite-cn.example",   values)
        setCookie(".playsite-cn.example",  values)

        // set custom cookie domain
        val customDomainId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain")
        // An unresolvable resource id falls back to an empty array, so only the built-in domains
        // are written.
        val customDomains = try {
            context.resources.getStringArray(customDomainId)
        } catch (e: Resources.NotFoundException) {
            null
        } ?: emptyArray()
        for (domain in customDomains) {
            setCookie(domain, values)
        }
    }

    fun setCookie(domain: String, values: Map<String, String>) {
        for ((k, v) in values) {
            setCookie(domain, k, v)
        }
        // Written after the caller's values, so it replaces a caller entry named NS_Lang; the
        // value is the default locale's toString, such as en_US.
        setCookie(domain, "NS_Lang", Locale.getDefault().toString())
        sync()
    }

    fun setCookie(domain: String, vararg values: Pair<String, String>) {
        // With repeated keys, the later pair wins in the map.
        setCookie(domain, hashMapOf(*values))
    }

    private fun setCookie(domain: String, key: String, value: String?) {
        // Keeps the text after the first "://" and before the next "/", or the whole string where
        // a marker is absent.
        val domainExpression = WebViewUtil.normalizeUrl(domain)
            .substringAfter("://")
            .substringBefore("/")
        val cookieValue = try {
            // A null value becomes a removal: an empty cookie whose expiry is already past.
            if (value == null) {
                Log.d(TAG, "$key | value is null, remove cookie in $domainExpression")
                "%s=; path=/; domain=%s; expires=Sat, 1 Jan 2000 00:00:01 UTC".format(
                    key, domainExpression)
            } else {
                "%s=%s; path=/; domain=%s; sessionOnly=TRUE;".format(key,
                    URLEncoder.encode(value, "UTF-8"), domainExpression)
            }
        } catch (e: Exception) {
            // Encoding or formatting failures are logged and that one cookie is skipped.
            Log.w(TAG, "${e.message}\nkey : $key, value : $value, domain: $domainExpression")
            null
        }
        if (cookieValue != null) {
            CookieManager.getInstance().setCookie(domainExpression, cookieValue)
        }
    }

    fun sync() {
        try {
            CookieManager.getInstance().flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
