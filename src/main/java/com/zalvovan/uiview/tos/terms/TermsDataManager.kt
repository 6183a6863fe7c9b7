/*
 * Persists terms data and per-player agreement maps in the application's default SharedPreferences
 * through a single lazily created instance. Keys are built fresh on every call from the current
 * session and configuration. Terms keys join the country code, language value and terms code, and
 * the code is empty for the combined list. Agreement and legacy keys append the player ID, so a
 * change of player, country or language switches which entries are read and written. Terms go
 * through TermsData's JSON conversion, and invalid entries are dropped on both save and load.
 * Agreement maps are merged into the stored JSON object rather than replacing it.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class TermsDataManager private constructor(context: Context) {
    companion object {
        private val TAG = TermsDataManager::class.java.name

        @Volatile
        private var instance: TermsDataManager? = null

        @JvmStatic
        fun with(context: Context): TermsDataManager {
            // Double-checked locking on a volatile field. Only the context passed on the first
            // call is used, and later contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: TermsDataManager(context).also { instance = it }
            }
        }

        private val countryCode: String
            get() {
                val session = SessionImpl.getInstance()
                // The joined country code is preferred, then the session's country code, and
                // otherwise the empty string.
                return session.joinedCountryCode ?: session.countryCode ?: ""
            }

        private val locale: String
            get() = Configuration.getLanguage().value

        /**
         * For example, country "KR", language value "ko" and code "T1" give "TERMS_DATA$KRkoT1".
         * The default empty code gives the key of the combined list written by setMultipleTerms.
         */
        private fun getTermsDataKey(termsCode: String = ""): String =
                "TERMS_DATA\$${countryCode}${locale}$termsCode"

        private val playerId: String
            get() = SessionImpl.getInstance().playerID ?: ""

        private val localAgreementKey: String
            get() = "LOCAL_AGREEMENT$playerId"

        private val serverAgreementKey: String
            get() = "SERVER_AGREEMENT$playerId"

        val legacyTermsAgreementKey: String
            get() = "TERMS_OF_SERVICE$playerId"

        val legacyLocalLBSAgreementKey: String
            get() = "LOCAL_LBS_AGREEMENT$playerId"

        private val legacyServerLBSAgreementKey: String
            get() = "SERVER_LBS_AGREEMENT$playerId"
    }

    private var preferences: SharedPreferences

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Any non-empty stored string counts as agreement, whatever its content.
     */
    val isLegacyTermsAgreed: Boolean get() = get(legacyTermsAgreementKey, "").isNotEmpty()

    fun removeLegacyTermsAgreement() {
        remove(legacyTermsAgreementKey)
    }

    val isLegacyLBSAgreed: Boolean get() = get(legacyLocalLBSAgreementKey, false)

    fun removeLegacyLBSAgreement() {
        // Also clears the server-side LBS flag, which nothing in this class reads.
        remove(legacyLocalLBSAgreementKey)
        remove(legacyServerLBSAgreementKey)
    }

    /**
     * Valid data is stored under its own termsCode, not the argument. Null or invalid data deletes
     * the entry stored under the argument's key.
     */
    fun setSingleTerms(termsCode: String, termsData: TermsData?) {
        if (termsData != null && termsData.isValid()) {
            val dataString = termsData.toJsonObject().toString()
            Log.d(TAG, "setTermsData : \n$dataString")
            set(getTermsDataKey(termsData.termsCode), dataString)
        } else {
            Log.w(TAG, "termsData is not valid : $termsData")
            remove(getTermsDataKey(termsCode))
        }
    }

    fun getSingleTerms(termsCode: String): TermsData? {
        // A missing key reads as "", which fails to parse, so absent entries return null just as
        // corrupt ones do.
        val json = try {
            JSONObject(get(getTermsDataKey(termsCode), ""))
        } catch (e: JSONException) {
            return null
        }

        val data = TermsData(json)
        return if (data.isValid()) {
            Log.d(TAG, "getTermsData($termsCode) : \n$data")
            data
        } else {
            Log.d(TAG, "termsData is not valid")
            null
        }
    }

    /**
     * Invalid entries are skipped silently. An empty or all-invalid list still stores "[]", which
     * overwrites any previous list.
     */
    fun setMultipleTerms(termsDataList: List<TermsData>) {
        val array = JSONArray()
        termsDataList.forEach {
            if (!it.isValid()) return@forEach
            array.put(it.toJsonObject())
        }
        val dataString = array.toString()
        Log.d(TAG, "setTermsDataList : \n$dataString")
        set(getTermsDataKey(), dataString)
    }

    fun getMultipleTerms(): List<TermsData> {
        // Missing or corrupt data yields an empty list instead of an error.
        val array = try {
            JSONArray(get(getTermsDataKey(), ""))
        } catch (e: JSONException) {
            JSONArray()
        }

        val list = mutableListOf<TermsData>()
        for (index in 0 until array.length()) {
            // Elements that are not JSON objects are skipped.
            val json = array.optJSONObject(index) ?: continue

            val data = TermsData(json)
            if (data.isValid()) {
                list.add(data)
            }
        }
        Log.d(TAG, "getTermsDataList : \n" + list.joinToString(separator = ",\n"))
        return list
    }

    /**
     * True for any value stored at the key, even one that getSingleTerms would reject as invalid.
     */
    fun hasTermsData(termsCode: String = ""): Boolean =
            preferences.contains(getTermsDataKey(termsCode))

    fun updateLocalAgreement(agreementMap: Map<String, Boolean>) {
        Log.d(TAG, "updateLocalAgreement : \n$agreementMap")
        updateAgreement(localAgreementKey, agreementMap)
    }

    val localAgreement: JSONObject
        get() = getAgreement(localAgreementKey).apply {
            Log.d(TAG, "getLocalAgreement : \n$this")
        }

    fun updateServerAgreement(agreementMap: Map<String, Boolean>) {
        Log.d(TAG, "updateServerAgreement : \n$agreementMap")
        updateAgreement(serverAgreementKey, agreementMap)
    }

    val serverAgreement: JSONObject
        get() = getAgreement(serverAgreementKey).apply {
            Log.d(TAG, "getServerAgreement : \n$this")
        }

    /**
     * Merges rather than replaces: stored {"A":true} updated with {"A":false,"B":true} becomes
     * {"A":false,"B":true}, and keys absent from the map are kept. Corrupt stored JSON is
     * discarded and replaced by the map alone.
     */
    private fun updateAgreement(agreementKey: String, agreementMap: Map<String, Boolean>) {
        val jsonData = try {
            JSONObject(get(agreementKey, "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }

        agreementMap.forEach {
            jsonData.put(it.key, it.value)
        }

        set(agreementKey, jsonData.toString())
    }

    /**
     * Never returns null, because a missing key gives an empty object. Each call parses a new
     * object, so changes made to the result are not persisted.
     */
    private fun getAgreement(agreementKey: String): JSONObject {
        return try {
            JSONObject(get(agreementKey, "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so a read that follows sees the new value.
     */
    private fun set(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    private fun get(key: String, defValue: String): String =
            preferences.getString(key, defValue) ?: defValue

    private fun set(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    private fun get(key: String, defValue: Boolean): Boolean =
            preferences.getBoolean(key, defValue)

    /**
     * Shares the same asynchronous apply() commit as the setters.
     */
    private fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
