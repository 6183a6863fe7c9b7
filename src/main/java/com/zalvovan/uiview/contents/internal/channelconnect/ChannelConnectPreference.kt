package com.zalvovan.uiview.contents.internal.channelconnect

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** How often and when the default location showed the page to each player ("ZalvovanS.ChannelConnect"). */
object ChannelConnectPreference {
    private fun preferences(context: Context) = context.getSharedPreferences("ZalvovanS.ChannelConnect", Context.MODE_PRIVATE)

    /**
     * Counts and dates are kept per player id, so a player never seen starts at 0.
     */
    fun getExposedCount(context: Context, playerId: String): Int = preferences(context).getInt("count.$playerId", 0)

    fun saveExposedCount(context: Context, playerId: String, count: Int) =
        preferences(context).edit().putInt("count.$playerId", count).apply()

    /**
     * apply updates memory at once and disk later, so a read right after this sees the new count.
     */
    fun addExposedCount(context: Context, playerId: String) =
        saveExposedCount(context, playerId, getExposedCount(context, playerId) + 1)

    /**
     * This is null until a date has been saved for the player. The saved form is yyyyMMdd, written
     * with Locale.US digits.
     */
    fun getExposedDate(context: Context, playerId: String): String? = preferences(context).getString("date.$playerId", null)

    /** Today, as yyyyMMdd, the form onLoadUrl compares with. */
    fun saveExposeDate(context: Context, playerId: String) =
        preferences(context).edit().putString("date.$playerId", SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())).apply()
}
