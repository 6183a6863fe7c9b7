package com.zalvovan.uiview.internal.util

import android.content.Context
import com.zalvovan.uiview.contents.Contents
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** What the kit remembers for a kind of screen: skip counts and "do not show today" dates. */
class WebViewPreference(context: Context, global: Contents.Global) {
    /** The preferences file a kind of screen keeps them in (else "ZalvovanS.WebView"). */
    class Config(val name: String)

    /**
     * Falls back to the shared file when the Global names no preference config.
     */
    private val preferences = context.getSharedPreferences(global.preferenceConfig?.name ?: "ZalvovanS.WebView", Context.MODE_PRIVATE)
    /**
     * Every key starts with the contents name, so kinds of screen that share a file keep separate
     * values.
     */
    private val prefix = global.contentsName

    /**
     * 0 when nothing is stored.
     */
    fun getInt(key: String): Int = preferences.getInt("$prefix.$key", 0)

    fun putInt(key: String, value: Int) = preferences.edit().putInt("$prefix.$key", value).apply()

    fun isNotShowToday(urlOrDomain: String): Boolean = preferences.getString("$prefix.notShowToday.$urlOrDomain", null) == today()

    fun setNotShowToday(urlOrDomain: String) = preferences.edit().putString("$prefix.notShowToday.$urlOrDomain", today()).apply()

    /**
     * The local date as yyyyMMdd; a stored date matches only on the same calendar day, so "not
     * today" lapses when the local day changes.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
}
