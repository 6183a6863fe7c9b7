package com.zalvovan.base

import android.content.Context

/** Game-wide settings that other modules read (the language, ...), kept in "ZalvovanS.Game". */
object GameDetails {
    private const val SETTING_FILENAME = "ZalvovanS.Game"

    fun set(context: Context, key: String, value: String?) {
        // A null value removes the key, as putString with null does.
        context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
