/*
 * Shows the combined terms-of-service dialog on the current activity and reports the outcome to a
 * TermsListener. show runs guard checks first. While the session is NONE or INITIALIZING, it
 * queues a deferred call on the session and sets a wait flag; otherwise showImmediately fetches
 * terms through the inherited getTermsData and opens a MultipleTermsDialog. The one dialog
 * reference is shared with the lifecycle forwarders and cleared on dismiss. The remaining
 * overrides supply storage, network, agreement and migration rules.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.content.res.Configuration

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.TermsListener

import kotlin.jvm.JvmStatic

internal object MultipleTermsManager : TermsOfServiceManager(), TermsCommand {
    private val TAG = MultipleTermsManager::class.java.name

    override val apiCode: Int = -1000

    /**
     * Holds the open dialog, or null. It is set after show and cleared by the dismiss listener,
     * and it blocks a second dialog.
     */
    private var multipleTermsDialog: MultipleTermsDialog? = null

    /**
     * Set from queuing a deferred show until that runnable starts; meanwhile show fails with
     * RESULT_FAILED_API_ALREADY_CALLED.
     */
    private var isWaitingGMC2Loaded = false

    @JvmStatic
    fun onConfigurationChanged(newConfig: Configuration) {
        if (multipleTermsDialog?.isShowing == true) {
            multipleTermsDialog?.onConfigurationChanged(newConfig)
        }
    }

    @JvmStatic
    fun onResume() {
        multipleTermsDialog?.onForeground()
    }

    @JvmStatic
    fun onStop() {
        multipleTermsDialog?.onBackground()
    }

    @JvmStatic
    fun show(listener: TermsListener?) {
        val activity = ActivityManager.getInstance().activity
        // This activity is captured now and reused by the deferred show.
        if (activity == null) {
            onFailed(listener, TermsListener.RESULT_FAILED_NOT_CRATE_SESSION, 'e')
            return
        }

        if (multipleTermsDialog?.isShowing == true) {
            onFailed(listener, TermsListener.RESULT_FAILED_ALREADY_SHOWING, 'w')
            return
        }

        if (isWaitingGMC2Loaded) {
            onFailed(listener, TermsListener.RESULT_FAILED_API_ALREADY_CALLED, 'd')
            return
        }

        val session = SessionImpl.getInstance()
        val status = session.status
        if (status != null) {
            // Both states queue a runnable that clears the wait flag before showing, but only NONE
            // starts initialization. Every other status falls through to an immediate show.
            when (status) {
                SessionStatus.NONE, SessionStatus.INITIALIZING -> {
                    Log.d(TAG, "session not initialized. waiting...")
                    isWaitingGMC2Loaded = true
                    val runnable: Runnable = Runnable {
                        Log.d(TAG, "reserved show start")
                        isWaitingGMC2Loaded = false
                        showImmediately(activity, listener)
                    }
                    session.queue.add(runnable)
                    if (status == SessionStatus.NONE) {
                        session.initialize()
                    }
                    return
                }
                else -> {} // NOP
            }
        }

        showImmediately(activity, listener)
    }

    private fun showImmediately(activity: Activity, listener: TermsListener?) {
        val session = SessionImpl.getInstance()

        // 세션 초기화가 완료되지 않은 경우
        if (session.status < SessionStatus.INITIALIZED) {
            // This path is reachable from the queued runnable too; the listener gets
            // RESULT_FAILED_SDK_INITIALIZING, posted to the UI thread.
            activity.runOnUiThread(ShowImmediatelyRunnable(listener))
            return
        }

        getTermsData(activity, this) { result, termsDataList ->
            if (result.first > TermsListener.RESULT_CLOSED_SUCCESS.first) {
                onClosed(listener, result, null, 'i')
                return@getTermsData
            }

            if (result.first != TermsListener.RESULT_CLOSED_SUCCESS.first) {
                onFailed(listener, result, 'e')
                return@getTermsData
            }

            if (activity.isFinishing) {
                onFailed(listener, TermsListener.RESULT_FAILED_ACTIVITY_FINISHING, 'w')
                return@getTermsData
            }

            // The showing check is repeated inside the callback, so a second dialog is not stacked
            // on the first.
            if (multipleTermsDialog?.isShowing == true) {
                onFailed(listener, TermsListener.RESULT_FAILED_ALREADY_SHOWING, 'w')
                return@getTermsData
            }

            if (termsDataList != null) {
                val dialog = MultipleTermsDialog(activity, termsDataList)
                // A non-null agreementMap means success with that map; null is reported as
                // RESULT_FAILED_CANCELED. The reference is cleared either way, so show can run
                // again.
                dialog.setOnDismissListener {
                    if (dialog.agreementMap != null) {
                        onClosed(listener, TermsListener.RESULT_CLOSED_SUCCESS, dialog.agreementMap, 'd')
                    } else {
                        onFailed(listener, TermsListener.RESULT_FAILED_CANCELED, 'd')
                    }
                    multipleTermsDialog = null
                }
                dialog.show()
                listener?.onOpened()
                multipleTermsDialog = dialog
            } else {
                Log.e(TAG, "getTermsData succeed but termsDataList is null")
                onFailed(listener, TermsListener.RESULT_FAILED_UNKNOWN_ERROR, 'e')
            }
        }
    }

    override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> {
        return dataManager.getMultipleTerms()
    }

    override fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>) {
        dataManager.setMultipleTerms(termsDataList)
    }

    override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean {
        return dataManager.hasTermsData()
    }

    override fun requestTermsDataList(onRequestTermsDataList: (Result, TermsNetwork.TermsResult<MutableList<TermsData>>) -> Unit) {
        TermsNetwork.requestMultipleTerms { result, resultData -> onRequestTermsDataList(result, resultData) }
    }

    /**
     * Returns false once any term has no map entry or a required term is false. Example: A
     * required and B optional with {A=true} gives false because B is missing, while {A=true,
     * B=false} gives true. An empty list gives true.
     */
    override fun isAlreadyAgreed(termsDataList: List<TermsData>, agreementMap: MutableMap<String, Boolean>): Boolean {
        for (termsData in termsDataList) {
            val isAgreed = agreementMap[termsData.termsCode] ?: return false
            if (termsData.isRequired && !isAgreed) {
                return false
            }
        }
        return true
    }

    override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
        // 약관 마이그레이션 여부 확인 (이관 국가이고 Legacy 약관에 동의한 경우)
        return isMigrationCountry() && dataManager.isLegacyTermsAgreed.also { Log.d(TAG, "legacyTermsAgreed : $it") }
    }

    /**
     * Reads a comma-separated list under termsMigrationCountry, defaulting to "KR,JP" when it is
     * empty, and "ALL" in any case matches everything. Entries are trimmed and compared
     * case-insensitively with joinedCountryCode, then countryCode, then "". Example: " kr , us"
     * with code "KR" returns true.
     */
    fun isMigrationCountry(): Boolean {
        val key = "termsMigrationCountry"
        var migrationCountryString = SessionImpl.getInstance().getUrl(key).also { Log.d(TAG, "$key : $it") }
        if (migrationCountryString.isNullOrEmpty()) {
            migrationCountryString = "KR,JP"
        }

        if (migrationCountryString.equals("ALL", true)) {
            return true
        }

        val session = SessionImpl.getInstance()
        val countryCode = session.joinedCountryCode ?: (session.countryCode ?: "")
        migrationCountryString?.split(",")?.forEach {
            if (it.trim().equals(countryCode, true)) {
                Log.d(TAG, "$countryCode is migration country")
                return true
            }
        }
        Log.d(TAG, "$countryCode is not migration country")
        return false
    }

    override fun removeLegacyPreferences(dataManager: TermsDataManager) {
        dataManager.removeLegacyTermsAgreement()
    }

    /**
     * Required terms start as agreed and optional ones as not; with duplicate codes the last wins.
     */
    override fun getAgreementMapForMigration(termsDataList: List<TermsData>): MutableMap<String, Boolean> {
        val agreementMap = HashMap<String, Boolean>()
        termsDataList.forEach {
            agreementMap[it.termsCode] = it.isRequired
        }
        return agreementMap
    }
}
