/*
 * Keeps the SDK's gateway URLs and a set of server-supplied constants. The constants come from
 * GMC2Network and are cached in memory and in a private SharedPreferences file, keyed by service
 * code, zone and version. initialize picks a default gateway from the SDK type and zone, hands
 * back any saved constants at once, then requests fresh ones, sending the stored checksum. A
 * successful reply stores the city, country code (also written as cookies), client IP, checksum
 * and constants. Failures raise a persisted fail count, and at 4 the gateway overrides are
 * stripped from the constants so lookups fall back to the default gateway.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Configuration.SDKType
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.CookieHelper
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale

internal object PlatformDetails {

    private const val TAG = "PlatformDetails"

    private const val REAL_GATE_WAY_URL = "https://apis.acme.example"
    private const val ALPHA_GATE_WAY_URL = "https://alpha-apis.acme.example"
    /**
     * The outer key is the lowercased SDK type and the inner key is the lowercased zone; both
     * tables share the same alpha URL.
     */
    private val GATE_WAY_URLS = mapOf(
        "default" to mapOf(
            "real" to REAL_GATE_WAY_URL,
            "dev" to "https://dev-apis.acme.example",
            "alpha" to ALPHA_GATE_WAY_URL
        ),
        "nchina" to mapOf(
            "real" to "https://apis.orbit.example",
            "dev" to "https://dev-apis.orbit.example",
            "alpha" to ALPHA_GATE_WAY_URL
        )
    )

    /**
     * Every value below lives in this one private preferences file, so all configurations on the
     * device share the country code, city, client IP and fail count.
     */
    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private const val KEY_COUNTRYCODE = "ZalvovanS.CountryCode"
    private const val KEY_CLIENT_IP = "ZalvovanS.ClientIP"
    private const val KEY_CITY = "ZalvovanS.City"
    private const val KEY_PREFIX_CONSTANTS = "ZalvovanS.Constants"
    private const val KEY_PREFIX_CHECKSUM = "ZalvovanS.Checksum"

    private const val KEY_GMC2_FAIL_COUNT = "ZalvovanS.gmc2FailCount"

    /**
     * This is the fallback for every gateway lookup; setGateWayUrl replaces it on each initialize.
     */
    private var defaultGatewayUrl = REAL_GATE_WAY_URL
    /**
     * When non-null, this wins over the zone table in setGateWayUrl.
     */
    private var testGatewayUrl: String? = null

    /**
     * This is the in-memory copy that get reads. It stays null until loaded from preferences or
     * fetched, and while it is null get returns null.
     */
    private var gmc2Constants: JSONObject? = null

    /**
     * Returns null only when no constants are loaded. Otherwise optString gives an empty string
     * for a missing key, which the gateway getters treat as unset.
     */
    fun get (key: String) : String? {
        var value : String? = null

        gmc2Constants?.let {
            value = it.optString (key)

            // Gateway entries must pass isUrlAvailable. A malformed one is blanked, so
            // getGatewayUrl and getGatewayUrlAuth fall back to the next URL in their chain.
            if (key.startsWith ("gatewayUrl")) {
                if (value?.isNotEmpty() == true) {
                    if (isUrlAvailable (value as String)) {
                        Log.d (TAG, "\"$key\" received from GMC2 is returned : $value")
                    } else {
                        Log.d (TAG, "\"$key\" received from GMC2 has invalid URL format : $value")
                        value = ""
                    }
                }
            }
        }

        return value
    }

    private fun getSharedPreferences (context: Context): SharedPreferences {
        return context.getSharedPreferences (SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    /**
     * This changes only the in-memory constants. They reach preferences only if saveConstants
     * later writes them.
     */
    fun set (key: String, value: String) {
        gmc2Constants = (gmc2Constants ?: JSONObject ()).apply {
            put (key, value)
        }
    }

    fun getCountryCode (context: Context): String? {
        return getSharedPreferences (context).getString (KEY_COUNTRYCODE, null)
    }

    /**
     * "A1" is dropped only when a non-blank code is already stored; with nothing saved, "A1"
     * itself is written.
     */
    internal fun setCountryCode (context: Context?, countryCode: String) {
        // if iso returned in 'A1' its means, we should ignore it.
        if (countryCode == "A1") {
            val _countryCode = getCountryCode (context!!)
            if (_countryCode.isNullOrBlank().not()) {
                Log.d (TAG, "countryCode is A1. keep $_countryCode")
                return
            }
        }

        getSharedPreferences (context!!).edit().putString (KEY_COUNTRYCODE, countryCode).apply()
    }

    fun getCity (context: Context): String? {
        return getSharedPreferences(context).getString (KEY_CITY, null)
    }

    internal fun setCity (context: Context?, city: String) {
        getSharedPreferences (context!!).edit().putString (KEY_CITY, city).apply()
    }

    fun getClientIP (context: Context): String? {
        return getSharedPreferences (context).getString (KEY_CLIENT_IP, null)
    }

    internal fun setClientIP (context: Context?, clientIP: String) {
        getSharedPreferences (context!!).edit().putString (KEY_CLIENT_IP, clientIP).apply()
    }

    @Deprecated ("")
    fun getGateWayUrl (): String {
        return getGatewayUrl ()
    }

    fun getGatewayUrl () : String {
        val gatewayUrl = get ("gatewayUrl")
        return if (gatewayUrl.isNullOrEmpty()) defaultGatewayUrl else gatewayUrl
    }

    /**
     * The lookup chain is gatewayUrl_auth, then gatewayUrl, then defaultGatewayUrl.
     */
    fun getGatewayUrlAuth (): String {
        val gatewayUrl = get ("gatewayUrl_auth")
        return if (gatewayUrl.isNullOrEmpty()) getGatewayUrl() else gatewayUrl
    }

    internal fun setGateWayUrlForTest (gatewayUrl: String) {
        // Kept over the zone's table, which initialize would otherwise put back.
        testGatewayUrl = gatewayUrl
        defaultGatewayUrl = gatewayUrl
    }

    /**
     * For example, if the SDK type prints as "NChina" and the zone is "DEV", the lookup is table
     * "nchina", entry "dev". An unknown type or zone falls back to REAL_GATE_WAY_URL.
     */
    private fun setGateWayUrl (sdkType: SDKType, zone: String) {
        val sdkTypeStr = sdkType.toString ()
            .lowercase (Locale.ENGLISH)
        val zoneStr = zone.lowercase (Locale.ENGLISH)

        defaultGatewayUrl = testGatewayUrl ?: GATE_WAY_URLS [sdkTypeStr]?.get (zoneStr) ?: REAL_GATE_WAY_URL
    }

    /**
     * initialize calls onGet exactly once. onRefreshed is called only when saved constants were
     * served first.
     */
    interface InitializeListener {
        fun onRefreshed (result: Result)
        fun onGet (result: Result)
    }

    /**
     * The gateway must be set before the request, since getGMC2Constants builds its URL from it. A
     * stored empty object counts as nothing saved.
     */
    fun initialize (context: Context, configuration: Configuration, listener: InitializeListener) {
        setGateWayUrl (configuration.sdkType, configuration.zone)

        val constants = loadConstants (context, configuration)
        if (constants == null || constants.length () <= 0) {

            getGMC2Constants (context, configuration) { result ->
                listener.onGet (result)
            }

        } else {
            Log.d (TAG, "Already AcmeS constants saved. return success")

            gmc2Constants = constants
            listener.onGet (Result (0, "Success"))

            // saved constants were already delivered, so the fresh request is reported as a refresh
            getGMC2Constants (context, configuration) { result ->
                listener.onRefreshed (result)
            }
        }
    }

    /**
     * This restores saved constants without any network request, and only when memory is still
     * empty.
     */
    fun onlyLoadConstant (context: Context, configuration: Configuration) {
        if (gmc2Constants == null) {
            val constants = loadConstants (context, configuration)
            if (constants != null && constants.length() > 0) {
                gmc2Constants = constants
            }
        }
    }

    /**
     * The request goes to gatewayUrl_gmc2 if that is set and valid, otherwise to the normal
     * gateway chain.
     */
    private fun getGMC2Constants (
        context: Context,
        configuration: Configuration,
        action: (Result) -> Unit
    ) {
        var coreGmc2Path = get ("gatewayUrl_gmc2")
        if (coreGmc2Path.isNullOrEmpty()) {
            coreGmc2Path = getGatewayUrl ()
        }

        // Sending the saved checksum lets the server answer with code 10002, after which the
        // stored constants are left as they are.
        val checksum = getChecksum (context, configuration)

        GMC2Network.getConstants (coreGmc2Path, configuration, checksum) {
            result, gmc2Code, gmc2Message, gmc2Data ->

            if (!result.isSuccess) {
                // GMC2 fail process
                val fixedResult =
                    if (result.code == 65538 && gmc2Code != 0)
                        // When result.code is 65538 and the server returned its own nonzero code,
                        // the reported error carries that code. Otherwise it keeps the transport
                        // code and appends the HTTP status.
                        Result (65538, gmc2Code, "errorCode : $gmc2Code, errorMessage : $gmc2Message")
                    else
                        Result (result.code, result.detailCode, "${result.message} : ${result.httpStatusCode}")

                // These two codes count as a failure only while the device reports a network
                // connection. Other codes count only with a nonzero HTTP status.
                if (result.code == 65539 || result.code == 65540) {
                    if (Utils.isNetworkConnected ())
                        gmc2Fail (context, configuration)
                } else if (result.httpStatusCode != 0) {
                    // Presetting the count to 4 makes the following gmc2Fail read 5, so the
                    // gateway reset happens on this single failure.
                    if (gmc2Code == 0)
                        setGMC2FailCount (context, 4)

                    gmc2Fail (context, configuration)
                }

                action.invoke (fixedResult)
            } else {
                // A success with no data is turned into an error result and still counts toward
                // the fail count.
                if (gmc2Data == null || gmc2Data.length () == 0) {
                    val errorResult: Result = Result (
                        1048577,
                        -100101,
                        "GMC2 Data is null."
                    )
                    gmc2Fail (context, configuration)
                    action.invoke (errorResult)
                } else {
                    // The city is taken from the nested geoIp object, while the country code and
                    // IP are read at the top level.
                    gmc2Data.optJSONObject ("geoIp")?.let { geoIp ->
                        geoIp.optString ("isoCity").let { city ->
                            if (city.isNotEmpty()) {
                                Log.v (TAG, "isoCity : $city")
                                setCity (context, city)
                            }
                        }
                    }
                    gmc2Data.optString ("geolocation")?.let { geolocation ->
                        if (geolocation.isNotEmpty()) {
                            Log.v (TAG, "countryCode : $geolocation")

                            setCountryCode (context, geolocation)

                            // The country code is written for six cookie domains, each with and
                            // without a leading dot.
                            CookieHelper.setCookie (context, ".acme-net.example", "countryCode", geolocation)
                            CookieHelper.setCookie (context, "acme-net.example", "countryCode", geolocation)
                            CookieHelper.setCookie (context, ".acme.example", "countryCode", geolocation)
                            CookieHelper.setCookie (context, "acme.example", "countryCode", geolocation)
                            CookieHelper.setCookie (context, ".acme-cn.example", "countryCode", geolocation)
                            CookieHelper.setCookie (context, "acme-cn.example", "countryCode", geolocation)
                        }
                    }
                    gmc2Data.optString ("clientIp")?.let { clientIp ->
                        if (clientIp.isNotEmpty()) {
                            setClientIP (context, clientIp)
                        }
                    }
                    gmc2Data.optString ("checksum")?.let { checksum ->
                        if (checksum.isNotEmpty())
                            setChecksum (context, configuration, checksum)
                    }
                    // On 10002 the constants in memory and in preferences are kept; any other
                    // success code replaces both when a constants object is present.
                    if (gmc2Code == 10002) {
                        Log.d (TAG, "AcmeS constants is equals.")
                    } else {
                        gmc2Data.optJSONObject ("constants")?.let { constants ->
                            saveConstants (context, configuration, constants)
                            gmc2Constants = constants
                        }
                    }

                    // Any successful fetch with data clears the fail count, even when the
                    // constants were unchanged.
                    setGMC2FailCount (context, 0)

                    action.invoke (result)
                }
            }
        }
    }

    /**
     * The key joins prefix, service code, zone and version. For example, "nchina", "real" and "1"
     * give "ZalvovanS.Constantsnchinareal1", so each version keeps its own copy.
     */
    fun saveConstants (context: Context, configuration: Configuration, constants: JSONObject) {
        getSharedPreferences(context).edit()
            .putString("$KEY_PREFIX_CONSTANTS${configuration.serviceCode}${configuration.zone}${configuration.version}", constants.toString()).apply()
    }

    /**
     * Returns null when nothing is stored or when the stored text is not valid JSON.
     */
    private fun loadConstants (context: Context, configuration: Configuration) : JSONObject? {
        return getSharedPreferences (context)
            .getString ("$KEY_PREFIX_CONSTANTS${configuration.serviceCode}${configuration.zone}${configuration.version}", null)
            ?.run {
                try {
                    JSONObject (this)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            }
    }

    internal fun setChecksum (context: Context?, configuration: Configuration, checksum: String) {
        getSharedPreferences (context!!).edit()
            .putString ("$KEY_PREFIX_CHECKSUM${configuration.serviceCode}${configuration.zone}${configuration.version}", checksum).apply()
    }

    /**
     * The checksum key uses the same suffix as the constants, so a checksum always pairs with that
     * configuration's saved constants.
     */
    private fun getChecksum (context: Context, configuration: Configuration): String? {
        return getSharedPreferences (context)
            .getString ("$KEY_PREFIX_CHECKSUM${configuration.serviceCode}${configuration.zone}${configuration.version}", null)
    }

    private fun isUrlAvailable (url: String): Boolean {
        val regex = "^(https?:\\/\\/)([\\da-z\\.-]+\\.[a-z\\.]{2,6}|[\\d\\.]+)([\\/:?=&#]{1}[\\da-z\\.-]+)*[\\/\\?]?$"

        return Regex (regex).matches (url)
    }

    /**
     * For example, a stored count of 3 becomes 4 here and triggers the reset. With no constants in
     * memory, 4 is stored instead, so every later failure keeps landing at or above the threshold.
     */
    internal fun gmc2Fail (context: Context, configuration: Configuration) {
        val gmc2FailCount = getSharedPreferences (context).getInt (KEY_GMC2_FAIL_COUNT, 0) + 1

        Log.d (TAG, "gmc2FailCount : $gmc2FailCount")

        var savedGmc2FailCount = gmc2FailCount

        if (gmc2FailCount >= 4) {
            Log.d (TAG, "Fail count of requesting GMC2 is more than 4. APIGatewayURL are reset.")

            // The count returns to 0 only when there were constants to clean.
            gmc2Constants?.let { gmc2Constants ->
                savedGmc2FailCount = 0

                val gatewayUrlKeys = ArrayList<String> ()

                // Removing these keys makes every gateway getter fall back to defaultGatewayUrl.
                gmc2Constants.remove ("gatewayUrl")
                gmc2Constants.remove ("coreGmc2Path")

                // Matching keys are collected first and removed after the loop, so the key
                // iterator is not changed while it runs.
                for (key in gmc2Constants.keys())
                    if (key.contains ("gatewayUrl_")) gatewayUrlKeys.add (key)

                for (key in gatewayUrlKeys)
                    gmc2Constants.remove (key)

                saveConstants (context, configuration, gmc2Constants)
            }
        }

        // This persists either the incremented count or 0 after a reset.
        setGMC2FailCount (context, savedGmc2FailCount)
    }

    internal fun setGMC2FailCount (context: Context, gmc2FailCount: Int) {
        getSharedPreferences (context).edit().putInt (KEY_GMC2_FAIL_COUNT, gmc2FailCount).apply()
    }

    /**
     * serviceCode and zone, together with version, form the storage keys. NChina selects "nchina"
     * and "zh_cn"; every other SDK type shares the other pair of values.
     */
    data class Configuration (
        val gameCode: String,
        val zone: String,
        val version: String,
        val sdkType: SDKType
    ) {
        val serviceCode: String
        val localeCode: String

        init {
            serviceCode = when (sdkType) {
                SDKType.NChina -> "nchina"
                else -> "netmarbles"
            }
            localeCode = when (sdkType) {
                SDKType.NChina -> "zh_cn"
                else -> "ko_kr"
            }
        }
    }
}
