/*
 * Loads terms-of-service lists and the player's agreement state, keeping a local and a server copy
 * of agreements through TermsDataManager and syncing them through TermsNetwork. Subclasses call
 * getTermsData, which runs getTermsDataSync on a shared three-thread pool: first migrate, then
 * stored terms (refreshed in the background) or freshly fetched ones, then a check against local
 * and then server agreements. The outcome reaches the main looper as a Message and is unpacked by
 * toResultAndTermsDataList before the callback runs. The companion holds static entry points that
 * record agreements, with a delayed retry for some failures, and that store push-permission
 * choices either in shared preferences or through whichever push library is present.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Push
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Subclasses supply apiCode, which onFailed and onClosed pass to TermsListener.from along with
 * each result, and which the background refresh log adds to its result code.
 */
internal abstract class TermsOfServiceManager {

    companion object Companion_2 {

        private val TAG = TermsOfServiceManager::class.java.name

        /**
         * migrate returns this when nothing needs migrating; getTermsDataSync compares only its
         * first element (1) to decide whether to go on.
         */
        private val NO_NEED_MIGRATION = 1 to "No need to migrate"

        /**
         * These are compared against codes in server responses: errorCode in postAgreementList,
         * resultCode in both request paths.
         */
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_TERMS_EMPTY = -1
        private const val RESPONSE_AGREEMENT_EMPTY = 30001

        /**
         * Shared by getTermsData, the background terms refresh and the agreement retry; a fourth
         * task queues until one of the three threads is free.
         */
        private val threadPool: ExecutorService = Executors.newFixedThreadPool(3)

        /**
         * Used when no valid seven-digit flag is stored; its last three digits give beforeFlags
         * [1, 1, 0] in savePushAllowToPushKit.
         */
        private const val DEFAULT_PUSH_FLAG = 1000110

        /**
         * Wraps one terms code into a one-entry map.
         */
        fun agree(context: Context, termsCode: String, isAgreed: Boolean) {
            agree(context, mapOf(termsCode to isAgreed))
        }

        fun agree(context: Context, agreementMap: Map<String, Boolean>) {
            // The local store is written before the post, so later reads see the choice even if
            // the network call fails; retryPostAgreementList can resend it later.
            with(TermsDataManager.with(context)) {
                updateLocalAgreement(agreementMap)
                postAgreementList(context, agreementMap)
            }
        }

        /**
         * Only errorCode 0 in a successful response copies the map to the server store; other
         * errorCodes are logged only, result codes 65540 and 65539 schedule a retry, and any other
         * failure is dropped.
         */
        internal fun postAgreementList(
                context: Context, agreementMap: Map<String, Boolean>
        ) {
            // An empty map sends nothing, which also makes an empty retry set from
            // retryPostAgreementList a no-op.
            if (agreementMap.isEmpty()) {
                Log.d(TAG, "agreementMap is empty")
                return
            }
            // Captured before the request so a delayed retry can tell whether the same player is
            // still signed in.
            val playerID = SessionImpl.getInstance().playerID
            TermsNetwork.postAgreementList(agreementMap) { result: Result, jsonObject: JSONObject ->
                if (result.isSuccess) {
                    // A response without errorCode reads as -1 and is treated as a failure.
                    val errorCode = jsonObject.optInt("errorCode", -1)
                    if (errorCode == RESPONSE_SUCCESS) {
                        TermsDataManager.with(context).updateServerAgreement(agreementMap)
                    } else {
                        Log.e(
                                TAG,
                                "postAgreementList failed : [$errorCode] ${jsonObject.optString("errorMessage")}\n${
                                    jsonObject.optString(
                                            "errorCause"
                                    )
                                }"
                        )
                    }
                } else if (result.code == 65540
                        || result.code == 65539
                ) {
                    // Retry once a minute while the same player is still signed in. The wait is
                    // on the main looper, so it holds none of the three pool threads the terms
                    // work shares.
                    Handler(Looper.getMainLooper()).postDelayed({ threadPool.execute {
                        val tempPlayerID = SessionImpl.getInstance().playerID
                        // On a player change the retry chain ends; otherwise the same map is
                        // posted again and may schedule another retry, so it repeats while the
                        // errors and the player persist.
                        if (tempPlayerID != playerID) {
                            Log.w(TAG, "retry postAgreementList stopped")
                            return@execute
                        }
                        Log.d(TAG, "retry postAgreementList")
                        postAgreementList(context, agreementMap)
                    } }, 60000)
                }
            }
        }

        /**
         * Resends only terms agreed locally but not marked on the server; a missing server key
         * counts as false. Example: local {A:true, B:false, C:true}, server {A:true} gives
         * {C:true}; locally declined terms are never resent.
         */
        fun retryPostAgreementList(context: Context) {
            val agreementMap = HashMap<String, Boolean>()
            val localAgreement = TermsDataManager.with(context).localAgreement
            val serverAgreement = TermsDataManager.with(context).serverAgreement
            localAgreement.keys().forEach {
                val isAgreed = localAgreement.optBoolean(it, false)
                val isServerAgreed = serverAgreement.optBoolean(it, false)
                if (isAgreed && !isServerAgreed) {
                    agreementMap[it] = true
                }
            }
            postAgreementList(context, agreementMap)
        }

        /**
         * Answers from the local store when it holds a non-null value for the code; otherwise
         * fetches and saves the full server list and looks the code up, giving null if it is
         * absent or the request failed.
         */
        fun getAgreement(
                termsCode: String,
                onGetAgreement: (Pair<Int, String>, Boolean?) -> Unit
        ) {
            val context: Context? = ActivityManager.getInstance().applicationContext
            if (context != null) {
                val localAgreement = TermsDataManager.with(context).localAgreement
                // JSONObject.isNull is true for both a missing key and an explicit JSON null, so
                // either case goes to the server.
                if (localAgreement.isNull(termsCode).not()) {
                    val isAgreed = localAgreement.optBoolean(termsCode, false)
                    Log.d(TAG, "[LocalAgreement] $termsCode : $isAgreed")
                    onGetAgreement(TermsListener.RESULT_CLOSED_SUCCESS, isAgreed)
                    return
                } else {
                    requestAgreementListAndSave(
                            context
                    ) { result: Pair<Int, String>, agreementMap: Map<String, Boolean>? ->
                        val isAgreed: Boolean? = agreementMap?.get(termsCode)
                        Log.d(TAG, "[ServerAgreement] $termsCode : $isAgreed")
                        onGetAgreement(TermsListener.from(result, -5000), isAgreed)
                    }
                }
            } else {
                Log.w(TAG, "context is null")
                onGetAgreement(
                        TermsListener.from(TermsListener.RESULT_FAILED_NOT_CRATE_SESSION, -5000), null
                )
            }
        }

        /**
         * A transport failure whose detailCode equals the empty-URL code passes through its own
         * code and message; other transport failures become the network error. Codes 0 and 30001
         * write the same map to both local and server stores; any other code becomes the
         * server-failed error.
         */
        internal fun requestAgreementListAndSave(
                context: Context, listener: (Pair<Int, String>, agreementMap: Map<String, Boolean>?) -> Unit
        ) {
            TermsNetwork.requestAgreementList { result: Result, termsResult: TermsNetwork.TermsResult<Map<String, Boolean>> ->
                fun toRequestAgreementError(error: Pair<Int, String>) =
                        Pair(error.first, "requestAgreement ${error.second}\n${result}\n${termsResult.json}")
                if (result.isSuccess.not()) {
                    listener(
                            if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
                                Pair(result.detailCode, result.message)
                            } else {
                                toRequestAgreementError(TermsListener.RESULT_FAILED_NETWORK_ERROR)
                            }, null
                    )
                } else if (termsResult.resultCode == RESPONSE_SUCCESS || termsResult.resultCode == RESPONSE_AGREEMENT_EMPTY) {
                    val agreementMap = termsResult.resultData
                    with(TermsDataManager.with(context)) {
                        updateLocalAgreement(agreementMap)
                        updateServerAgreement(agreementMap)
                    }
                    listener(TermsListener.RESULT_CLOSED_SUCCESS, agreementMap)
                } else {
                    listener(
                            toRequestAgreementError(TermsListener.RESULT_FAILED_SERVER_FAILED),
                            null
                    )
                }
            }
        }

        /**
         * Without a game token (null or empty) the choice is only stored in preferences; with one
         * it is sent through a push library. A null argument keeps that setting as it was.
         */
        fun setInitialPushAllow(
                isAllowNoticePush: Boolean?,
                isAllowGamePush: Boolean?,
                isAllowNightPush: Boolean?
        ) {
            val gameToken = Session.getInstance()?.gameToken
            if (gameToken.isNullOrEmpty()) {
                savePushAllowToPushKit(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            } else {
                setPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            }
        }

        private fun savePushAllowToPushKit(
                isAllowNoticePush: Boolean?,
                isAllowGamePush: Boolean?,
                isAllowNightPush: Boolean?
        ) {
            val context: Context? = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.d(TAG, "context is null")
                return
            }

            val prefs = context.getSharedPreferences(
                    "marblePush.ko_Kr.real", Context.MODE_PRIVATE
            )
            // -1 marks a missing value; any stored value that is not exactly seven digits is also
            // replaced by the default.
            var pushAllowFlag = prefs.getInt("pushAllowFlag", -1)
            if (pushAllowFlag == -1 || pushAllowFlag.toString().length != 7) {
                pushAllowFlag = DEFAULT_PUSH_FLAG
            }

            // The first four digits are kept, the last three hold notice, game and night flags
            val tempFlags = pushAllowFlag.toString().substring(0..3)
            // Example: stored 1000101 gives tempFlags "1000" and beforeFlags [1, 0, 1]; a call
            // with (false, null, true) yields newFlags [0, 0, 1] and a stored flag of 1000001.
            val beforeFlags = pushAllowFlag.toString().substring(4).map { it.toString().toInt() }

            var newFlags = Array(3) { 0 }
            listOf(isAllowNoticePush, isAllowGamePush, isAllowNightPush).forEachIndexed { index, it ->
                newFlags[index] = when (it) {
                    null -> beforeFlags[index]
                    true -> 1
                    false -> 0
                }
            }
            newFlags.joinToString("").let {
                pushAllowFlag = (tempFlags + it).toInt()
            }

            Log.d(TAG, "pushAllowFlag : $pushAllowFlag")

            // pushInfo is reset to an empty string on every save, alongside the new flag.
            prefs.edit().putString("pushInfo", "").putInt("pushAllowFlag", pushAllowFlag).apply()
        }

        /**
         * PushNotification is preferred when both classes are present, then core Push; with
         * neither only an error is logged. Both map null, true and false to -1, 1 and 0, and the
         * result is only logged.
         */
        private fun setPushAllow(
                isAllowNoticePush: Boolean?,
                isAllowGamePush: Boolean?,
                isAllowNightPush: Boolean?
        ) {
            // Class.forName probes the classpath so the branches below reach a push class only
            // when it can be loaded.
            val hasCorePush = try {
                Class.forName("com.zalvovan.Push")
                true
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "Core Push not exist")
                false
            }

            val hasPushNotification = try {
                Class.forName("com.zalvovan.pushnotification.PushNotification")
                true
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "PushNotification not exist")
                false
            }

            val onSetPushAllow: (Result) -> Unit = { result ->
                Log.d(TAG, "setAllowPushNotification : $result")
            }

            if (hasPushNotification) {
                Log.d(TAG, "PushNotification.setAllowPushNotification")
                val context: Context? = ActivityManager.getInstance().applicationContext
                if (context == null) {
                    Log.d(TAG, "context is null")
                    return
                }
                fun allowTypeOf(isAllow: Boolean?) = when (isAllow) {
                    null -> -1
                    true -> 1
                    false -> 0
                }
                PushNotification.setAllowPushNotification(
                        context,
                        PushNotification.AllowTypes(
                                allowTypeOf(isAllowNoticePush),
                                allowTypeOf(isAllowGamePush),
                                allowTypeOf(isAllowNightPush)
                        ),
                        onSetPushAllow
                )
            } else if (hasCorePush) {
                Log.d(TAG, "Push.setAllowPushNotification")
                fun allowFlagOf(isAllow: Boolean?) = when (isAllow) {
                    null -> -1
                    true -> 1
                    false -> 0
                }
                Push.setAllowPushNotification(
                        allowFlagOf(isAllowNoticePush),
                        allowFlagOf(isAllowGamePush),
                        allowFlagOf(isAllowNightPush),
                        onSetPushAllow
                )
            } else {
                Log.e(TAG, "Push Kit not exist")
            }
        }

    }

    protected abstract val apiCode: Int

    /**
     * Runs on a pool thread and blocks on the network through WebViewUtil.toSync; returns terms
     * only when they exist and are not yet agreed, otherwise a result pair with null data.
     */
    private fun getTermsDataSync(context: Context, termsCommand: TermsCommand): Pair<Pair<Int, String>, List<TermsData>?> {
        val migrateResult: Pair<Int, String> = migrate(context, termsCommand)
        // A completed migration has already recorded and posted agreements, so it reports
        // already-agreed instead of showing terms.
        if (migrateResult.first == TermsListener.RESULT_CLOSED_SUCCESS.first) {
            return Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)
        } else if (migrateResult.first != NO_NEED_MIGRATION.first) {
            return Pair(migrateResult, null)
        }

        val termsDataManager = TermsDataManager.with(context)

        var termsDataList: List<TermsData> = termsCommand.getLocalTermsDataList(termsDataManager)
        // The list read above is replaced by a fresh fetch when no local list is stored; a failed
        // fetch returns its error unchanged.
        if (termsCommand.hasLocalTermsDataList(termsDataManager).not()) {
            Log.d(TAG, "localTermsDataList is not exist")

            val (result, data) = requestTermsListAndSave(context, termsCommand)
            if (result.first != TermsListener.RESULT_CLOSED_SUCCESS.first) {
                return Pair(result, data)
            }
            // requestTermsListAndSave pairs a success result with a non-null list.
            termsDataList = data!!
        } else {
            Log.d(TAG, "localTermsDataList is exist")

            // Refresh the stored terms in the background while the local copy is used
            threadPool.execute {
                val (result, data) = requestTermsListAndSave(context, termsCommand)
                Log.d(TAG, "requestTerms background : [${result.first + apiCode}] ${result.second}\n${data?.joinToString("\n")}")
            }
        }

        Log.d(TAG, "termsDataList : \n${termsDataList}")
        if (termsDataList.isEmpty()) {
            return Pair(TermsListener.RESULT_CLOSED_TERMS_EMPTY, null)
        }

        // Copies the local JSON agreement into a map; non-boolean values read as false.
        val originAgreement = termsDataManager.localAgreement
        val agreementMap = HashMap<String, Boolean>()
        originAgreement.keys().forEach { key ->
            agreementMap[key] = originAgreement.optBoolean(key, false)
        }

        if (termsCommand.isAlreadyAgreed(termsDataList, agreementMap)) {
            return Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)
        }

        // Network and server failures from the agreement request are shifted down by 200, while
        // terms-request errors are shifted by 100, so a caller can tell which step failed: for
        // error code N, terms give N-100 and agreements N-200.
        val agreementResponse = WebViewUtil.toSync<Pair<Pair<Int, String>, Map<String, Boolean>?>> { cont: Continuation<Pair<Pair<Int, String>, Map<String, Boolean>?>> ->
            requestAgreementListAndSave(context) { result, agreementMap ->
                cont.submit(Pair(
                        if (result.first == TermsListener.RESULT_FAILED_NETWORK_ERROR.first || result.first == TermsListener.RESULT_FAILED_SERVER_FAILED.first) {
                            Pair((result.first - 200), result.second)
                        } else {
                            result
                        }, agreementMap)
                )
            }
        }
        // A null from toSync falls through to the unknown-error result below.
        if (agreementResponse != null) {

            val result = agreementResponse.first
            val resultAgreementMap: Map<String, Boolean> = agreementResponse.second ?: HashMap()
            // Any result code other than these two returns the error without terms.
            if (result.first != RESPONSE_SUCCESS && result.first != RESPONSE_AGREEMENT_EMPTY) {
                return Pair(result, null)
            }

            // Checked again against the server's agreements, so terms agreed elsewhere are not
            // shown a second time.
            if (termsCommand.isAlreadyAgreed(termsDataList, resultAgreementMap)) {
                return Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)
            }

            return Pair(TermsListener.RESULT_CLOSED_SUCCESS, termsDataList)
        }

        Log.e(TAG, "WebViewUtil.toSync(requestAgreementList) failed")
        return Pair(TermsListener.RESULT_FAILED_UNKNOWN_ERROR, null)
    }

    /**
     * Blocks on the terms request, drops invalid entries, saves the rest through the command and
     * returns them. Codes 0 and -1 count as success; an empty list here later becomes the
     * terms-empty result in getTermsDataSync.
     */
    private fun requestTermsListAndSave(context: Context, termsCommand: TermsCommand): Pair<Pair<Int, String>, List<TermsData>?> {
        val requestResponse: Pair<Result, TermsNetwork.TermsResult<MutableList<TermsData>>>? =
                WebViewUtil.toSync { cont -> termsCommand.requestTermsDataList { result, json -> cont.submit(Pair(result, json)) } }

        if (requestResponse != null) {
            val (result, termsResult) = requestResponse
            val termsDataList = termsResult.resultData
            val json = termsResult.json
            val resultCode = termsResult.resultCode
            fun toRequestTermsError(error: Pair<Int, String>) =
                    Pair(error.first - 100, "requestTerms ${error.second}\n${result}\n${json}")
            if (result.isSuccess.not()) {
                return if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
                    Pair(Pair(result.detailCode, result.message), null)
                } else {
                    Pair(
                            toRequestTermsError(TermsListener.RESULT_FAILED_NETWORK_ERROR), null
                    )
                }

            }
            if (resultCode == RESPONSE_SUCCESS || resultCode == RESPONSE_TERMS_EMPTY) {
                // Removes through the iterator, editing the response's mutable list in place, so
                // the saved and returned lists hold the same entries.
                termsDataList.iterator().let {
                    while (it.hasNext()) {
                        val termsData = it.next()
                        if (termsData.isValid().not()) {
                            it.remove()
                        }
                    }
                }
                val termsDataManager = TermsDataManager.with(context)
                termsCommand.saveLocalTermsDataList(termsDataManager, termsDataList)
                return Pair(TermsListener.RESULT_CLOSED_SUCCESS, termsDataList)
            } else {
                return Pair(toRequestTermsError(TermsListener.RESULT_FAILED_SERVER_FAILED), null)
            }
        }

        Log.e(TAG, "WebViewUtil.toSync(requestTermsDataList) failed")
        return Pair(TermsListener.RESULT_FAILED_UNKNOWN_ERROR, null)
    }

    /**
     * Message.obj arrives as Any, so each part is cast back; a malformed result pair becomes the
     * unknown error, a missing list becomes empty, and non-TermsData elements are dropped.
     */
    private fun toResultAndTermsDataList(obj: Any): Pair<Pair<Int, String>, List<TermsData>> {
        val resultAndTermsDataList = obj as? Pair<*, *>
        val result = resultAndTermsDataList?.first as? Pair<*, *>
        var resultCode = result?.first as? Int
        var resultPayload = result?.second as? String
        if (resultCode == null || resultPayload == null) {
            TermsListener.RESULT_FAILED_UNKNOWN_ERROR.let {
                resultCode = it.first
                resultPayload = it.second
            }
            Log.e(TAG, "Handler message parsing failed")
        }

        val termsDataList =
                resultAndTermsDataList?.second as? MutableList<*> ?: listOf<Any>()
        return Pair(Pair(resultCode!!, resultPayload!!), termsDataList.mapNotNull {
            return@mapNotNull if (it is TermsData) {
                it
            } else null
        })
    }

    /**
     * Only when the command requires migration: fetches and saves terms, records the command's
     * migration agreements through agree (locally and on the server), then removes legacy
     * preferences.
     */
    private fun migrate(context: Context, termsCommand: TermsCommand): Pair<Int, String> {
        val termsDataManager = TermsDataManager.with(context)
        if (termsCommand.isRequiredMigration(termsDataManager).not()) {
            Log.d(TAG, "No need to migrate")
            return NO_NEED_MIGRATION
        }
        Log.d(TAG, "migration start")

        val result: Pair<Pair<Int, String>, List<TermsData>?> =
                requestTermsListAndSave(context, termsCommand)
        val error = result.first
        val termsDataList = result.second
        // Any result code other than 0 is returned to getTermsDataSync, which passes it on as the
        // failure.
        if (error.first != RESPONSE_SUCCESS) {
            return error
        }

        if (termsDataList == null) {
            Log.e(TAG, "requestTermsListAndSave succeed but termsDataList is null")
            return TermsListener.RESULT_FAILED_UNKNOWN_ERROR
        }

        termsCommand.getAgreementMapForMigration(termsDataList).let {
            agree(context, it)
        }

        termsCommand.removeLegacyPreferences(termsDataManager)

        return TermsListener.RESULT_CLOSED_SUCCESS
    }

    /**
     * The handler is bound to the main looper, so onGetTermsData always runs on the main thread
     * whatever thread called this.
     */
    protected fun getTermsData(context: Context,
                               termsCommand: TermsCommand,
                               onGetTermsData: (Pair<Int, String>, List<TermsData>) -> Unit) {

        val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            val resultAndTermsDataList = toResultAndTermsDataList(msg.obj)
            val result = resultAndTermsDataList.first
            val termsDataList = resultAndTermsDataList.second
            onGetTermsData(result, termsDataList)
            return@Callback true
        })

        threadPool.execute {
            val resultAndTermsDataList = getTermsDataSync(context, termsCommand)
            // The pair travels as msg.obj with what 0 and is unpacked by the callback above.
            handler.sendMessage(handler.obtainMessage(0, resultAndTermsDataList))
        }
    }

    /**
     * level picks the log method; resultData is handed to the listener unchanged.
     */
    protected fun onFailed(
            listener: TermsListener?, result: Pair<Int, String>, level: Char, resultData: Any? = null) {

        val listenerResult = TermsListener.from(result, apiCode)
        log(level, "onFailed : [${listenerResult.first}] ${listenerResult.second}")
        listener?.onFailed(listenerResult.first, listenerResult.second, resultData)
    }

    @Suppress("SameParameterValue")
    internal fun onClosed(
            listener: TermsListener?,
            result: Pair<Int, String>,
            agreementMap: Map<String, Boolean>?,
            level: Char
    ) {

        val listenerResult = TermsListener.from(result, apiCode)
        log(level, "onClosed : [${listenerResult.first}] ${listenerResult.second}")
        listener?.onClosed(listenerResult.first, listenerResult.second, agreementMap)
    }

    /**
     * A level other than 'd', 'i', 'e' or 'w' logs nothing.
     */
    private fun log(logLevel: Char, message: String) {
        when (logLevel) {
            'd' -> Log.d(TAG, message)
            'i' -> Log.i(TAG, message)
            'e' -> Log.e(TAG, message)
            'w' -> Log.w(TAG, message)
        }
    }
}
