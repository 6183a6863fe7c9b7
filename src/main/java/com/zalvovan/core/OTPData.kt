package com.zalvovan.core

/** What SessionImpl hands SessionNetwork for the three OTP calls. */
class OTPData {
    /**
     * Plain holders: every field but the numbers may be null, and nothing here checks the numbers'
     * range.
     */
    class OTPIssueInfo(
        val playerId: String?, val deviceKey: String?, val gameCode: String?, val gameToken: String?,
        val otpLength: Int, val otpLifeCycle: Int, val period: Int, val nmDeviceKey: String?
    )

    class OTPRequestInfo(
        val playerId: String?, val deviceKey: String?, val gameCode: String?, val gameToken: String?,
        val otpCode: String?, val period: Int, val nmDeviceKey: String?
    )

    class OTPVerifyInfo(
        val playerId: String?, val deviceKey: String?, val gameCode: String?, val gameToken: String?,
        val otpCode: String?, val nmDeviceKey: String?
    )
}
