package net.zalvovan.m.billing.raven.logger

import com.zalvovan.Log

/** The billing kit's log: debug lines, errors with their code and attributes, and the market label. */
object Logger {
    private const val TAG = "IAPLogger"

    fun d(message: String) = Log.d(TAG, message)

    /**
     * The attributes are printed with the map's toString after the bracketed code.
     */
    fun e(message: String, code: String, attributes: Map<String, Any?>) = Log.e(TAG, "[$code] $message $attributes")

    /** Every SDK log record names the market the game sells through. */
    @JvmStatic
    fun setMarketContext() {
        // Written into the shared common params, so it stays set for every later record until it
        // is replaced.
        com.zalvovan.logger.Logger.getCommonParams()["labels.market"] = "GGL"
    }
}
