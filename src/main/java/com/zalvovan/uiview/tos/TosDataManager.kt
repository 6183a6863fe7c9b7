package com.zalvovan.uiview.tos

import android.content.Context

/**
 * What the terms-of-service kit keeps per player in "ZalvovanS.Tos": the COPPA status (NONE, 1,
 * until one is saved) and the age given, the buy-limit level and until when it holds, and the kit
 * version last logged.
 */
object TosDataManager {
    private fun prefs(context: Context) = context.getSharedPreferences("ZalvovanS.Tos", Context.MODE_PRIVATE)

    /**
     * 1 until a status is saved. A null playerId becomes the key suffix "null", which every
     * unknown player shares.
     */
    @JvmStatic fun getCoppaStatus(context: Context, playerId: String?): Int = prefs(context).getInt("coppaStatus.$playerId", 1)
    /**
     * commit writes synchronously and returns whether it succeeded; the buy-limit and version
     * setters use apply and report nothing.
     */
    @JvmStatic fun setCoppaStatus(context: Context, playerId: String?, status: Int): Boolean =
        prefs(context).edit().putInt("coppaStatus.$playerId", status).commit()

    /**
     * -1 when no age is stored.
     */
    @JvmStatic fun getCoppaAge(context: Context, playerId: String?): Int = prefs(context).getInt("coppaAge.$playerId", -1)
    @JvmStatic fun setCoppaAge(context: Context, playerId: String?, age: Int): Boolean =
        prefs(context).edit().putInt("coppaAge.$playerId", age).commit()

    /**
     * -1 when no level is stored, as the expire time below.
     */
    @JvmStatic fun getBuyLimitLevel(context: Context, playerId: String?): Int = prefs(context).getInt("buyLimitLevel.$playerId", -1)
    @JvmStatic fun setBuyLimitLevel(context: Context, playerId: String?, level: Int) {
        prefs(context).edit().putInt("buyLimitLevel.$playerId", level).apply()
    }

    @JvmStatic fun getBuyLimitExpire(context: Context, playerId: String?): Long = prefs(context).getLong("buyLimitExpire.$playerId", -1)
    @JvmStatic fun setBuyLimitExpire(context: Context, playerId: String?, expire: Long) {
        prefs(context).edit().putLong("buyLimitExpire.$playerId", expire).apply()
    }

    /**
     * Empty when no version has been logged.
     */
    @JvmStatic fun getVersion(context: Context): String = prefs(context).getString("version", "") ?: ""
    @JvmStatic fun setVersion(context: Context, version: String) {
        prefs(context).edit().putString("version", version).apply()
    }
}
