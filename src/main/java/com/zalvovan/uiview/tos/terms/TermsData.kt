/*
 * Models one terms-of-service entry that is read from a JSON object with "Y"-string flags and
 * written back to the same keys by toJsonObject, so a stored entry round-trips through
 * TermsDataManager. The display strings are worked out again on every access: titleAndRequired
 * adds a localized required/optional label when an activity is available, and the agree/disagree
 * messages fill in placeholders with the application name and the current date. checked is the
 * only mutable state and is never serialized.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

internal data class TermsData(
        val termsCode: String = "",
        val title: String = "",
        val url: String = "",
        val isRequired: Boolean = false,
        val isExistContent: Boolean = false,
        val useAgree: Boolean = false,
        val useAlert: Boolean = false,
        val originAgreedMessage: String = "",
        val originDisagreeMessage: String = ""
) {
    /**
     * Only "Y" or "y" becomes true, and a missing key or any other value gives false; for example
     * "N", "yes" and "" all give false.
     */
    constructor(json: JSONObject) : this(
            termsCode = json.optStringNonNull("termsCode"),
            title = json.optStringNonNull("title"),
            url = json.optStringNonNull("url"),
            isRequired = json.optString("required", "")
                    .equals("Y", ignoreCase = true),
            isExistContent = json.optString("contentExists", "")
                    .equals("Y", ignoreCase = true),
            useAgree = json.optString("useAgree", "")
                    .equals("Y", ignoreCase = true),
            useAlert = json.optString("useNotice", "")
                    .equals("Y", ignoreCase = true),
            originAgreedMessage = json.optStringNonNull("agreeNotice"),
            originDisagreeMessage = json.optStringNonNull("disagreeNotice")
    )

    /**
     * For example, title "Privacy" with isRequired true gives "Privacy (label)", where the label
     * is localized. With no current activity, only the bare title is returned and a warning is
     * logged.
     */
    val titleAndRequired: String get() {
        val requiredString: Int = if (isRequired) {
            R.string.nm_terms_of_service_required
        } else {
            R.string.nm_terms_of_service_optional
        }

        val activity = ActivityManager.getInstance().activity
        if (activity != null) {
            val resources = WebViewUtil.getLocaleContext(activity)
            return "$title (${resources.getString(requiredString)})"
        } else {
            Log.w(TAG, "[titleAndRequired] activity is null")
        }

        return title
    }

    /**
     * Because it is declared in the class body, it is left out of equals, hashCode, copy and
     * toString, and every new or copied instance starts unchecked.
     */
    var checked = false

    val agreedMessage: String get() = formatForTerms(originAgreedMessage)

    val disagreedMessage: String get() = formatForTerms(originDisagreeMessage)

    /**
     * Every occurrence of each placeholder is replaced, and text without placeholders is returned
     * unchanged. The date is recomputed on each call, so it reflects the moment the message is
     * read.
     */
    private fun formatForTerms(text: String): String {
        var ret = text
        ret = ret.replace("{gameName}",
                Utils.getApplicationName(ActivityManager.getInstance().applicationContext))
        ret = ret.replace("{agreeDate}", getCurrentTime(ActivityManager.getInstance().activity))
        return ret
    }

    private fun getCurrentTime(activity: Activity?): String {
        // Falls back to English when the configured language has no locale. The same locale
        // chooses both the calendar and the formatting symbols.
        val local = Configuration.getLanguage().locale ?: Locale.ENGLISH
        val cal = Calendar.getInstance(local)
        // Thai dates are shown in the Buddhist era, 543 years ahead
        if (local.language == Configuration.Language.THAI.locale.language) {
            cal.add(Calendar.YEAR, 543)
        }
        // The pattern comes from a localized resource only when an activity exists, and otherwise
        // a fixed month/day/year pattern is used.
        val formatString: String = if (activity != null) {
            WebViewUtil.getLocaleContext(activity)
                    .getString(R.string.nm_terms_of_service_date_format)
        } else {
            "MM/dd/yyyy"
        }
        val formatter = SimpleDateFormat(formatString, local)
        return formatter.format(cal.time)
    }

    /**
     * TermsDataManager drops entries that fail this check both when saving and when loading.
     */
    fun isValid(): Boolean = termsCode.isNotEmpty() && title.isNotEmpty()

    /**
     * Writes the same keys the JSON constructor reads, with booleans encoded as "Y"/"N", so
     * TermsData(toJsonObject()) restores every constructor field, although checked is lost.
     */
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("termsCode", termsCode)
        put("title", title)
        put("url", url)
        put("required", if (isRequired) "Y" else "N")
        put("contentExists", if (isExistContent) "Y" else "N")
        put("useAgree", if (useAgree) "Y" else "N")
        put("useNotice", if (useAlert) "Y" else "N")
        put("agreeNotice", originAgreedMessage)
        put("disagreeNotice", originDisagreeMessage)
    }

    companion object {
        private val TAG = TermsData::class.java.name

        // Treats a literal "null" value as empty
        private fun JSONObject.optStringNonNull(name: String): String {
            return optString(name, "").takeIf { it != "null" } ?: ""
        }
    }
}
