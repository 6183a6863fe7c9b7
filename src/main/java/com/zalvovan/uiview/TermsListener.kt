package com.zalvovan.uiview

/**
 * Hears a terms screen: opened, closed (with the agreements) or failed. Results are code and
 * message pairs: 0 success, closed codes above it, failed codes below; `from` moves a result into
 * the range of the API that answers (apiCode -1000 for all terms, -2000 for one term).
 */
interface TermsListener {
    /**
     * Called when the terms screen opens.
     */
    fun onOpened()
    fun onClosed(code: Int, message: String, agreementMap: Map<String, Boolean>?)
    fun onFailed(code: Int, message: String, data: Any?)

    companion object {
        @JvmField val RESULT_CLOSED_SUCCESS = 0 to "Success"
        @JvmField val RESULT_CLOSED_ALREADY_AGREED = 1 to "Already agreed"
        @JvmField val RESULT_CLOSED_TERMS_EMPTY = 2 to "No terms to agree to"
        @JvmField val RESULT_CLOSED_CANCELED_OPTIONAL = 3 to "Optional terms not agreed"

        @JvmField val RESULT_FAILED_SDK_INITIALIZING = -1 to "The session is not initialized"
        @JvmField val RESULT_FAILED_TERMS_CODE_EMPTY = -2 to "The terms code is empty"
        @JvmField val RESULT_FAILED_UNKNOWN_ERROR = -3 to "Unknown error"
        @JvmField val RESULT_FAILED_ACTIVITY_FINISHING = -4 to "The activity is finishing"
        @JvmField val RESULT_FAILED_ALREADY_SHOWING = -5 to "Already showing"
        @JvmField val RESULT_FAILED_CANCELED = -6 to "Canceled"
        // A result is passed as a Pair of code and message, as from() expects.
        @JvmField val RESULT_FAILED_NOT_CRATE_SESSION = -7 to "createSession() is not called"
        @JvmField val RESULT_FAILED_EMPTY_URL = -8 to "No terms url in the constants"
        @JvmField val RESULT_FAILED_NETWORK_ERROR = -9 to "Network error"
        @JvmField val RESULT_FAILED_SERVER_FAILED = -10 to "The terms server failed"
        @JvmField val RESULT_FAILED_API_ALREADY_CALLED = -11 to "Already called"

        // from(RESULT_CLOSED_ALREADY_AGREED, -1000) gives 1 - (-1000) = 1001.
        // from(RESULT_FAILED_CANCELED, -1000) gives -6 + (-1000) = -1006. With -2000 the same
        // results give 2001 and -2006.
        @JvmStatic
        fun from(result: Pair<Int, String>, apiCode: Int): Pair<Int, String> = when {
            result.first > 0 -> (result.first - apiCode) to result.second
            result.first < 0 -> (result.first + apiCode) to result.second
            else -> result
        }
    }
}
