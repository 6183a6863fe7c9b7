package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zalvovan.Session

/** The kit's callback links (`zalvovan://nmwebview/...`) and the deep links pages hand to the SDK. */
object WebViewDeepLinkUtil {
    /**
     * TosDeepLinkManager builds its answer links with this scheme too.
     */
    const val SCHEME = "zalvovan"

    /** The part of a link (scheme, host or path) is the expected one, slashes and case aside. */
    fun matches(value: String?, expected: String): Boolean = value?.trim('/')?.equals(expected, true) == true

    /** Hands the link to the SDK's deep-link handlers, as an intent to the activity would. */
    fun startDeepLink(activity: Activity, uri: Uri) {
        // Goes through the same path as a new intent to the activity, so every deep-link handler
        // of the SDK sees it.
        Session.onNewIntent(activity, Intent(Intent.ACTION_VIEW, uri))
    }
}
