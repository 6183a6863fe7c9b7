/*
 * Shows one terms-of-service document identified by a terms code and reports the user's decision
 * to a TermsListener. getTermsCommand adapts a single code to the list-based TermsCommand used by
 * the shared TermsOfServiceManager logic, so every list it reads or builds holds at most one
 * TermsData. show validates the code, loads the terms through getTermsData with the current
 * activity, and then opens a WebView with SingleTermsContents. It translates the web view's
 * OPENED, FAILED and CLOSED events into listener callbacks. Each outcome ends in exactly one
 * onClosed or onFailed call.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState

internal object SingleTermsManager : TermsOfServiceManager() {
    private val TAG = javaClass.name

    override val apiCode: Int
        get() = -2000

    /**
     * This is the only terms code for which isRequiredMigration consults the legacy location
     * agreement.
     */
    const val LBS_TERMS_CODE = "location_info_ko"

    /**
     * Each call returns a fresh command bound to termsCode, and each of its methods reads or
     * writes storage under that code only.
     */
    fun getTermsCommand(termsCode: String): TermsCommand = object : TermsCommand {
        override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> {
            // Missing local terms yield an empty list rather than null.
            return dataManager.getSingleTerms(termsCode)?.let { arrayListOf(it) } ?: ArrayList()
        }

        override fun saveLocalTermsDataList(
            dataManager: TermsDataManager,
            termsDataList: List<TermsData>
        ) {
            // An empty list stores null for this code.
            val singleTerms = termsDataList.getOrNull(0)
            dataManager.setSingleTerms(termsCode, singleTerms)
        }

        override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean {
            return dataManager.hasTermsData(termsCode)
        }

        override fun requestTermsDataList(onRequestTermsDataList: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
            TermsNetwork.requestSingleTerms(termsCode) { result, singleTermsResult ->
                val termsDataList = ArrayList<TermsData>()
                // A null resultData leaves the list empty but keeps the network json, code and
                // message in the wrapped result.
                singleTermsResult.resultData?.let(termsDataList::add)
                val listTermsResult = TermsNetwork.TermsResult<List<TermsData>>(
                    json = singleTermsResult.json,
                    resultCode = singleTermsResult.resultCode,
                    resultMessage = singleTermsResult.resultMessage,
                    resultData = termsDataList
                )
                onRequestTermsDataList(result, listTermsResult)
            }
        }

        override fun isAlreadyAgreed(
            termsDataList: List<TermsData>,
            agreementMap: Map<String, Boolean>
        ): Boolean {
            // A missing terms entry, or a code absent from the map, counts as not agreed.
            return termsDataList.getOrNull(0)?.termsCode
                ?.let(agreementMap::get)
                ?: false
        }

        override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
            return if (termsCode == LBS_TERMS_CODE) {
                dataManager.isLegacyLBSAgreed
            } else {
                false
            }
        }

        // This clears the legacy location agreement whatever termsCode is.
        override fun removeLegacyPreferences(dataManager: TermsDataManager) {
            dataManager.removeLegacyLBSAgreement()
        }

        // Migration records the single terms as agreed under its own code. An empty list yields an
        // empty map.
        override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
            val map = HashMap<String, Boolean>()
            termsDataList.getOrNull(0)?.let { singleTerms ->
                map[singleTerms.termsCode] = true
            }
            return map
        }
    }

    @JvmStatic
    fun show(termsCode: String?, listener: TermsListener?) {
        // Null and "" are rejected before any activity lookup or storage access.
        if (termsCode.isNullOrEmpty()) {
            onFailed(listener, TermsListener.RESULT_FAILED_TERMS_CODE_EMPTY, 'e')
            return
        }

        val activity = ActivityManager.getInstance().activity
        val command = getTermsCommand(termsCode)

        // Codes above RESULT_CLOSED_SUCCESS's code are reported as a close with no agreement map.
        // Any other code that is not the success code is reported as a failure. Only the exact
        // success code continues to showing the web view.
        getTermsData(activity, command) { result, termsDataList ->
            if (result.first > TermsListener.RESULT_CLOSED_SUCCESS.first) {
                onClosed(listener, result, null, 'i')
                return@getTermsData
            } else if (result.first != TermsListener.RESULT_CLOSED_SUCCESS.first) {
                onFailed(listener, result, level = 'e')
                return@getTermsData
            }

            // A success that carries an empty list is reported as an unknown error, not a crash.
            val termsData = termsDataList?.getOrNull(0)
            if (termsData == null) {
                Log.e(TAG, "getTermsData succeed but termsDataList is null")
                onFailed(listener, TermsListener.RESULT_FAILED_UNKNOWN_ERROR, level = 'e')
                return@getTermsData
            }

            // WebViewKit error code at the given offset
            fun webViewErrorCode(offset: Int) = -6500000 - offset

            // termsData is captured by the listener below; the CLOSED branch uses its isRequired
            // flag.
            WebView.contents(SingleTermsContents(termsData))
                .listener(object : OnWebViewEventListener {
                    override fun onEvent(state: WebViewState, result: WebViewResult) {
                        when (state) {
                            WebViewState.OPENED -> listener?.onOpened()
                            WebViewState.FAILED -> {
                                // Already-agreed is reported as a close. Codes above -6500000 are
                                // passed through with their own message. The remaining codes are
                                // WebViewKit codes built by webViewErrorCode. For example, an
                                // offset of 5 gives -6500005, which is not greater than -6500000,
                                // so it is mapped here.
                                if (result.resultCode == TermsListener.RESULT_CLOSED_ALREADY_AGREED.first) {
                                    onClosed(
                                        listener,
                                        result = TermsListener.RESULT_CLOSED_ALREADY_AGREED,
                                        agreementMap = null,
                                        level = 'i'
                                    )
                                } else if (result.resultCode > -6500000) {
                                    onFailed(
                                        listener,
                                        result = result.resultCode to result.message,
                                        level = 'w'
                                    )
                                } else {
                                    // Only the activity-finishing and already-showing offsets have
                                    // dedicated results; any other kit code is logged and reported
                                    // as unknown.
                                    val termsResult = when (result.resultCode) {
                                        webViewErrorCode(WebViewResult.KIT_ACTIVITY_FINISHING) -> {
                                            TermsListener.RESULT_FAILED_ACTIVITY_FINISHING
                                        }
                                        webViewErrorCode(WebViewResult.KIT_ALREADY_SHOWING) -> {
                                            TermsListener.RESULT_FAILED_ALREADY_SHOWING
                                        }
                                        else -> {
                                            Log.w(TAG, "WebViewKit occurred unkown error : [${result.resultCode}] ${result.message}")
                                            TermsListener.RESULT_FAILED_UNKNOWN_ERROR
                                        }
                                    }
                                    onFailed(listener, termsResult, level = 'w')
                                }
                            }
                            WebViewState.CLOSED -> {
                                // A result code of 1 always counts as agreement. For optional
                                // terms, any close is accepted, so optional terms closed with
                                // another code end as RESULT_CLOSED_CANCELED_OPTIONAL rather than
                                // a failure. For required terms, a close without code 1 becomes
                                // RESULT_FAILED_CANCELED.
                                if (result.resultCode == 1
                                    || !termsData.isRequired // result code already users decision if not required(optional)
                                ) {
                                    // The agreement map is built only when result.data is a
                                    // TermsData. Otherwise it is null even on success, such as an
                                    // optional close without agreement.
                                    val agreementMap = (result.data as? TermsData)?.let{
                                        hashMapOf(it.termsCode to true)
                                    }
                                    val closeResult = if (!termsData.isRequired
                                        && result.resultCode != 1
                                    ) {
                                        TermsListener.RESULT_CLOSED_CANCELED_OPTIONAL
                                    } else {
                                        TermsListener.RESULT_CLOSED_SUCCESS
                                    }
                                    onClosed(
                                        listener,
                                        result = closeResult,
                                        agreementMap = agreementMap,
                                        level = 'd'
                                    )
                                } else {
                                    onFailed(listener, TermsListener.RESULT_FAILED_CANCELED, level = 'd')
                                }
                            }
                            else -> Unit
                        }
                    }
                })
                .show()
        }
    }
}
