/*
 * Controls the single-terms web view and turns its agree and cancel buttons into a stored
 * decision. onAgreeClick logs a platform event and closes with result code 1 carrying the
 * TermsData, while onCancelClick closes with no result. close records agreement for code 1 and
 * disagreement for any other non-null result. It then shows the matching toast when useAlert is
 * set and the message is non-empty, and finally runs the base close.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.widget.Toast

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.tos.TosLog

/**
 * 개별 약관 화면 Controller
 */
internal class SingleTermsController(
    activity: Activity, dialog: Dialog, private val termsContents: SingleTermsContents,
    listener: OnWebViewEventListener, config: WebViewConfig.Value
) : WebViewController(activity, dialog, termsContents, listener, config) {

    companion object {
        private val TAG = SingleTermsController::class.java.name
    }

    /**
     * 약관 데이터를 반환한다
     *
     * @return [TermsData]
     */
    val termsData: TermsData
        get() = termsContents.termsData

    /**
     * 확인(동의) 버튼 동작 함수
     */
    fun onAgreeClick() {
        TosLog.sendPlatformLog("TERMS_OF_SERVICE", "AGREE_SINGLE", 1, termsData.termsCode)
        close(WebViewResult(1, "", termsData))
    }

    /**
     * 취소(미동의) 버튼 동작 함수
     */
    fun onCancelClick() {
        close()
    }

    /**
     * A null result, as from onCancelClick, records nothing and shows no toast, so only the base
     * close runs.
     */
    override fun close(onClosedResult: WebViewResult?) {
        if (onClosedResult != null && onClosedResult.resultCode == 1) {
            TermsOfServiceManager.agree(activity.applicationContext, termsData.termsCode, true)
            if (termsData.useAlert && termsData.agreedMessage!!.isNotEmpty()) {
                Toast.makeText(activity, termsData.agreedMessage, Toast.LENGTH_LONG).show()
            }
        } else if (onClosedResult != null) {
            TermsOfServiceManager.agree(activity.applicationContext, termsData.termsCode, false)
            if (termsData.useAlert && termsData.disagreedMessage!!.isNotEmpty()) {
                Toast.makeText(activity, termsData.disagreedMessage, Toast.LENGTH_LONG).show()
            }
        }
        super.close(onClosedResult)
    }
}
