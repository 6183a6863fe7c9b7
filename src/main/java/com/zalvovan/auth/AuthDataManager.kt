package com.zalvovan.auth

import android.content.Context
import com.zalvovan.storage.SessionDataManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The player's identity as the auth server gave it: player ID, device key, game token, region,
 * joined country, world, the channel IDs the server links to the player, the cipher keys and the
 * legacy terms flag. It is kept in "ZalvovanS.Auth" under SessionDataManager's keys where the two
 * share a field, so the older store reads the same values. Every change is told to the listeners
 * with the keys that changed and the values before and after.
 */
object AuthDataManager {
    interface SessionEventListener {
        fun onSessionChanged(state: Int)
    }

    /**
     * Maps field names to preference keys, and set drops any field not listed. The first five use
     * SessionDataManager's own keys, so both stores read the same entries.
     */
    private val PREF_KEYS = mapOf(
        "playerID" to SessionDataManager.KEY_PLAYER_ID,
        "deviceKey" to SessionDataManager.KEY_DEVICEKEY,
        "region" to SessionDataManager.KEY_REGION,
        "joinedCountryCode" to SessionDataManager.KEY_JOINED_COUNTRYCODE,
        "worldID" to SessionDataManager.KEY_WORLD,
        "gameToken" to "ZalvovanS.GameToken",
        "connectedChannelsByAuthServer" to "ZalvovanS.ConnectedChannelsByAuthServer",
        "cipherKeyList" to "ZalvovanS.CipherKeyList",
        "shownTermsOfService" to "ZalvovanS.ShownTermsOfService"
    )

    private val listeners = CopyOnWriteArrayList<(Set<String>, Map<String, *>, Map<String, *>) -> Unit>()
    private var sessionEventListener: SessionEventListener? = null

    fun setSessionEventListener(listener: SessionEventListener?) {
        sessionEventListener = listener
    }

    fun addListener(listener: (Set<String>, Map<String, *>, Map<String, *>) -> Unit) {
        listeners.add(listener)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(SessionDataManager.SETTING_FILENAME, Context.MODE_PRIVATE)

    /**
     * Every mapped field's stored string, or null when absent. It is taken before and after a
     * write to find what changed.
     */
    private fun snapshot(context: Context): Map<String, String?> {
        val prefs = prefs(context)
        return PREF_KEYS.mapValues { prefs.getString(it.value, null) }
    }

    /** Stores each given field (null removes it); unknown keys are ignored. */
    @Synchronized
    fun set(context: Context, data: Map<String, Any?>) {
        // Read inside the lock, so no other call to set can land between this snapshot and the
        // commit.
        val before = snapshot(context)
        val editor = prefs(context).edit()
        for ((key, value) in data) {
            val prefKey = PREF_KEYS[key] ?: continue
            when (value) {
                null -> editor.remove(prefKey)
                is Map<*, *> -> editor.putString(prefKey, JSONObject(value).toString())
                else -> editor.putString(prefKey, value.toString())
            }
        }
        // Written synchronously, so the change is on disk before any listener is told.
        editor.commit()
        val after = snapshot(context)
        // Compared as stored strings, so writing a value that is already there notifies no one.
        val changed = PREF_KEYS.keys.filter { before[it] != after[it] }.toSet()
        if (changed.isNotEmpty()) {
            // Listeners run on the caller's thread while the lock is still held.
            listeners.forEach { it(changed, before, after) }
        }
    }

    private fun get(context: Context, key: String): String? = prefs(context).getString(PREF_KEYS[key], null)

    fun getPlayerID(context: Context): String? = get(context, "playerID")
    fun setPlayerID(context: Context, value: String?) = set(context, mapOf("playerID" to value))
    fun getDeviceKey(context: Context): String? = get(context, "deviceKey")
    fun setDeviceKey(context: Context, value: String?) = set(context, mapOf("deviceKey" to value))
    fun getGameToken(context: Context): String? = get(context, "gameToken")
    fun setGameToken(context: Context, value: String?) = set(context, mapOf("gameToken" to value))
    fun getRegion(context: Context): String? = get(context, "region")
    fun setRegion(context: Context, value: String?) = set(context, mapOf("region" to value))
    fun getJoinedCountryCode(context: Context): String? = get(context, "joinedCountryCode")
    fun setJoinedCountryCode(context: Context, value: String?) = set(context, mapOf("joinedCountryCode" to value))
    fun getWorldID(context: Context): String? = get(context, "worldID")
    fun setWorldID(context: Context, value: String?) = set(context, mapOf("worldID" to value))

    fun getCipherKeyList(context: Context): JSONArray? = get(context, "cipherKeyList")?.let { JSONArray(it) }
    fun setCipherKeyList(context: Context, value: JSONArray?) = set(context, mapOf("cipherKeyList" to value))

    fun getConnectedChannelsByAuthServer(context: Context): Map<String, String> {
        // With nothing stored, the result is an empty mutable map.
        val json = get(context, "connectedChannelsByAuthServer")?.let { JSONObject(it) } ?: return HashMap()
        return json.keys().asSequence().associateWithTo(HashMap()) { json.optString(it) }
    }

    fun setConnectedChannelsByAuthServer(context: Context, value: Map<String, String>?) =
        set(context, mapOf("connectedChannelsByAuthServer" to value))

    fun addConnectedChannelsByAuthServer(context: Context, key: String, id: String) =
        setConnectedChannelsByAuthServer(context, getConnectedChannelsByAuthServer(context) + (key to id))
}
