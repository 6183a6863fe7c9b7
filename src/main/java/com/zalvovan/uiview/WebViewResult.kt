package com.zalvovan.uiview

/**
 * A web view's result: 0 is success; a failure of a contents is -(contentsCode * 100000 + code),
 * the code being one of the RESULT_CODE_ values (or a contents' own number), so the web-view kit's
 * own failures (contentsCode 65) are -65000xx.
 */
class WebViewResult @JvmOverloads constructor(val resultCode: Int, val message: String, val data: Any? = null) {

    /** Makes the results of one contents, whose code and name prefix them. */
    class Factory(private val contentsCode: Int, private val messagePrefix: String) {
        fun create(code: Int, additionalMessage: String? = null, data: Any? = null): WebViewResult {
            // Success is 0 for every contents, and any additional message is dropped.
            if (code == RESULT_CODE_SUCCESS) {
                return WebViewResult(RESULT_CODE_SUCCESS, "Success", data)
            }
            // A code with no description reads "error N".
            val message = "[$messagePrefix] " + (describe(code) ?: "error $code") +
                    (if (additionalMessage.isNullOrEmpty()) "" else " : $additionalMessage")
            // Contents code 3 and code 6 give -300006; the kit's code 10 gives -6500010,
            // "[WebView] activity is null or finishing".
            return WebViewResult(-(contentsCode * 100000 + code), message, data)
        }

        private fun describe(code: Int): String? = when {
            // Code 8 is both KIT_ALREADY_SHOWING and RESULT_CODE_PROMOTION_EMPTY; only the kit's
            // factory reads it as "already showing".
            contentsCode == KIT_CONTENTS_CODE && code == KIT_ALREADY_SHOWING -> "already showing"
            code == RESULT_CODE_PROMOTION_EMPTY -> "no promotion"
            else -> MESSAGES[code]
        }
    }

    override fun equals(other: Any?): Boolean =
        other is WebViewResult && other.resultCode == resultCode && other.message == message && other.data == data

    /**
     * Uses only resultCode, which equal results always share.
     */
    override fun hashCode(): Int = resultCode

    override fun toString(): String = "WebViewResult{resultCode=$resultCode, message=$message, data=$data}"

    companion object {
        const val RESULT_CODE_SUCCESS = 0
        const val RESULT_CODE_NOT_SIGNED_IN = 1
        const val RESULT_CODE_EMPTY_URL = 2
        const val RESULT_CODE_SKIPPED = 3
        const val RESULT_CODE_NOT_SHOW_TODAY = 4
        const val RESULT_CODE_NOTICE_EMPTY = 5
        const val RESULT_CODE_NETWORK_ERROR = 6
        const val RESULT_CODE_UNKNOWN_ERROR = 9
        const val RESULT_CODE_PROMOTION_EMPTY = 8
        const val RESULT_CODE_SELF_CERTIFICATION_FAILED = 11
        const val RESULT_CODE_SELF_CERTIFICATION_CANCELED = 12
        const val RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED = 21
        const val RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED = 22
        const val RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY = 23
        const val RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD = 24
        const val RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST = 25
        const val RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED = 26

        /** The kit's own failures: the activity is gone, the contents is already showing. */
        internal const val KIT_CONTENTS_CODE = 65
        internal const val KIT_ALREADY_SHOWING = 8
        /**
         * 10 also has an entry in MESSAGES, so code 10 from any contents reads "activity is null
         * or finishing".
         */
        internal const val KIT_ACTIVITY_FINISHING = 10

        /**
         * 8 is left out because describe() names it by contents.
         */
        private val MESSAGES = mapOf(
            RESULT_CODE_NOT_SIGNED_IN to "not signed in",
            RESULT_CODE_EMPTY_URL to "no url in the constants",
            RESULT_CODE_SKIPPED to "skipped by the skip count",
            RESULT_CODE_NOT_SHOW_TODAY to "not shown today",
            RESULT_CODE_NOTICE_EMPTY to "no notice",
            RESULT_CODE_NETWORK_ERROR to "network error",
            RESULT_CODE_UNKNOWN_ERROR to "unknown error",
            RESULT_CODE_SELF_CERTIFICATION_FAILED to "self certification failed",
            RESULT_CODE_SELF_CERTIFICATION_CANCELED to "self certification canceled",
            RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED to "default location disabled",
            RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED to "impression count exceeded",
            RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY to "already shown today",
            RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD to "every reward already taken",
            RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST to "not a guest",
            RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED to "guest location disabled",

            KIT_ACTIVITY_FINISHING to "activity is null or finishing"
        )

        @JvmField
        val RESULT_OK = WebViewResult(RESULT_CODE_SUCCESS, "Success")

        /**
         * Kit failures come out as -6500008 (already showing) and -6500010 (activity finishing).
         */
        internal val kitFactory = Factory(KIT_CONTENTS_CODE, "WebView")
    }
}
