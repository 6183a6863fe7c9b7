package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.base.PlatformDetails
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * A screen shown at a location of the game (intro, in-game, ...), with the checks such screens
 * make before they open: signed in (Contents.checkSignIn), the skip count, and "do not show today".
 */
abstract class LocationContents(val location: Int) : Contents() {
    /** Set when a deep link opens the screen: the skip and do-not-show-today checks are passed over. */
    var fromDeepLink: Boolean = false

    /**
     * The constants' "<contentsName>SkipCount" N shows the screen once every N + 1 times: the N
     * shows after one are skipped.
     */
    fun checkSkipCount(context: Context): URLResult? {
        // A missing, non-numeric, zero or negative count turns skipping off.
        val skipCount = PlatformDetails.get("${global.contentsName}SkipCount")?.toIntOrNull() ?: 0
        if (skipCount <= 0) return null
        val preference = WebViewPreference(context, global)
        // The counter is kept per location, in this kind's preferences.
        val key = "skip_$location"
        val count = preference.getInt(key)
        // The stored count cycles 0, 1, ..., N, 0 and is written even when the screen is skipped.
        // With N = 2, the calls go show, skip, skip, show.
        preference.putInt(key, if (count >= skipCount) 0 else count + 1)
        return if (count in 1..skipCount) toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_SKIPPED, "$count / $skipCount")) else null
    }

    fun checkDoNotShowToday(context: Context, urlOrDomain: String, prefix: String = ""): URLResult? =
        if (WebViewPreference(context, global).isNotShowToday(urlOrDomain))
            toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_NOT_SHOW_TODAY, prefix))
        else null
}
