/*
 * Links the game's player ID to the Google Play Games recall service in both directions. Reading
 * (recallPlayerId) and writing (updatePlayerIdToRecall) each first obtain a recall session ID
 * through getRecallSessionId, then pass it to playerIdFromRecallCallback or
 * updatePlayerIdToRecallCallback. A listener registered on AuthDataManager at init pushes the
 * player ID to recall whenever stored auth data changes. lockUpdatePlayerId mutes that listener
 * during a first-launch recall read, and isUpdatePlayerId records whether the current ID has
 * already been synced.
 */
package com.zalvovan.pgs

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.PlayGames
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.PGSLogUpdateHelper
import java.util.regex.Pattern

object PGSGooglePlayGames {
    private val TAG = "PGSGooglePlayGames"
    /**
     * Set true once a recalled player ID is stored, and cleared when playerID and deviceKey change
     * together; while false, any auth-data change that leaves playerID out of its keys pushes the
     * stored ID to recall.
     */
    private var isUpdatePlayerId = false
    /**
     * True only between the start of a first-launch recall read and its callback; while set, the
     * listener does nothing.
     */
    private var lockUpdatePlayerId = false

    /**
     * keys holds the changed keys, changedMap their new values and previousMap the old ones.
     * Example: if playerID goes from "" to "abc" and deviceKey is absent from keys or unchanged,
     * "abc" is pushed via updatePlayerIdToRecall. If deviceKey also changes to a new non-empty
     * value in the same update, nothing is pushed and isUpdatePlayerId is cleared. Nothing happens
     * when there is no current activity.
     */
    private val authDataManagerListener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit = { keys, changedMap, previousMap ->
        if (lockUpdatePlayerId.not()) {
            ActivityManager.getInstance().activity?.let { activity ->
                if (keys.contains("playerID")) {
                    val oldPlayerId = previousMap["playerID"] ?: ""
                    val newPlayerId = changedMap["playerID"] ?: ""
                    if (newPlayerId is String && newPlayerId.isNotEmpty() && oldPlayerId != newPlayerId) {
                        if (keys.contains("deviceKey")) {
                            val oldDeviceKey = previousMap["deviceKey"] ?: ""
                            val newDeviceKey = changedMap["deviceKey"] ?: ""
                            if (newDeviceKey is String && newDeviceKey.isNotEmpty() && oldDeviceKey != newDeviceKey) {
                                isUpdatePlayerId = false
                            } else {
                                updatePlayerIdToRecall(activity, newPlayerId)
                            }
                        } else {
                            updatePlayerIdToRecall(activity, newPlayerId)
                        }
                    }
                } else if (!isUpdatePlayerId) {
                    val playerId = AuthDataManager.getPlayerID(activity)
                    if (!playerId.isNullOrEmpty()) {
                        updatePlayerIdToRecall(activity, playerId)
                    }
                }
            }
        }
    }

    /**
     * Registration happens once, on first access to this object, and only when Play Games use is
     * enabled; otherwise the listener never runs.
     */
    init {
        if (PGSConfiguration.useGooglePlayGames()) {
            AuthDataManager.addListener(authDataManagerListener)
        }
    }

    /**
     * Recall is read only when no device key is stored, which the code treats as the first launch
     * after install; otherwise the listener gets a success result with an empty ID. Disabled
     * configuration or a missing activity are reported synchronously, while the recall result
     * arrives asynchronously.
     */
    fun recallPlayerId(listener: ((result: Result, playerId: String) -> Unit)) {
        if (PGSConfiguration.useGooglePlayGames().not()) {
            listener(Result(65538, 196610, "useGooglePlayGames in nmconfiguration.xml is false"), "")
            return
        }

        val activity = ActivityManager.getInstance().activity
            ?: run {
                Log.d(TAG, "createSession() is NOT called")
                listener(Result(65538, 196610, "createSession() is NOT called"), "")
                return
            }

        val deviceKey = AuthDataManager.getDeviceKey(activity)
        if (deviceKey.isNullOrEmpty()) {
            Log.d(TAG, "First launch after installation on this device")
            // Locked before the async read so that AuthDataManager.set below does not make the
            // listener push the ID it just read straight back to recall.
            lockUpdatePlayerId = true
            getPlayerIdFromRecall(activity) { result, loadedPlayerId ->
                if (result.isSuccess() && loadedPlayerId.isNotEmpty()) {
                    // An ID that is not 32 hex digits is rejected and never stored.
                    if (isValidUUID(loadedPlayerId)) {
                        val data: MutableMap<String, Any> = HashMap()
                        data["playerID"] = loadedPlayerId
                        AuthDataManager.set(activity, data)

                        PGSLogUpdateHelper().onInitialized()
                        // Marks the ID as synced so that later auth-data changes without playerID
                        // do not push it again.
                        isUpdatePlayerId = true
                        Log.d(TAG, "Getting playerId from recall API is success : $loadedPlayerId")
                        listener(result, loadedPlayerId)
                    } else {
                        val statusMessage = "PlayerId getting from recall API is invalid UUID : $loadedPlayerId"
                        Log.d(TAG, statusMessage)
                        val failResult = Result("NETMARBLES_DOMAIN", 196610, statusMessage)
                        listener(failResult, "")
                        PGSLogger.e("[recallPlayerId] - $failResult", "PGS_RECALL_PLAYER_ID_ERROR")
                    }
                } else {
                    Log.d(TAG, "Getting playerId from recall API is failed : $result")
                    listener(result, "")
                }
                // Cleared on every outcome, success or failure, so the listener resumes.
                lockUpdatePlayerId = false
            }
        } else {
            Log.d(TAG, "NOT first launch after installation on this device")
            listener(Result(0, "NOT first launch after installation on this device"), "")
        }
    }

    /**
     * Checks only a device system feature, so it needs no session or configuration.
     */
    fun isRunOnGooglePlayGames(activity: Activity): Boolean {
        return activity.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
    }

    private fun getPlayerIdFromRecall(activity: Activity, listener: (result: Result, playerId: String) -> Unit) {
        Log.d(TAG, "getPlayerIdFromRecall")
        getRecallSessionId(activity, listener = { result, sessionId -> playerIdFromRecallCallback(listener)(result, sessionId) })
    }

    internal fun updatePlayerIdToRecall(activity: Activity, playerId: String) {
        Log.d(TAG, "updatePlayerIdToRecall : $playerId")
        getRecallSessionId(activity, listener = { result, sessionId -> updatePlayerIdToRecallCallback(activity, playerId)(result, sessionId) })
    }

    /**
     * Calls listener once per request, from the task's completion callback; sessionId stays empty
     * on failure. Status 65537 is used whenever the task has no ApiException to take a code from.
     */
    private fun getRecallSessionId(activity: Activity, listener: (result: Result, sessionId: String) -> Unit) {
        PlayGames.getRecallClient(activity).requestRecallAccess().addOnCompleteListener { recallAccessTask ->
            var result: Result
            var sessionId = ""
            if (recallAccessTask.isSuccessful) {
                val recallAccess = recallAccessTask.result
                sessionId = recallAccess.sessionId
                Log.d(TAG, "Getting recall session id is success : $sessionId")
                result = Result(0, "Success")
            } else {
                var statusMessage = ""
                val statusCode: Int
                if (recallAccessTask.exception != null) {
                    statusMessage = recallAccessTask.exception?.message ?: ""
                    if (recallAccessTask.exception is ApiException) {
                        statusCode = (recallAccessTask.exception as ApiException).statusCode
                    } else {
                        statusCode = 65537
                    }
                } else {
                    statusCode = 65537
                }
                // status code 17 is reported when PGS is not authenticated
                if (statusCode == 17) {
                    result = Result("GOOGLE_DOMAIN", 196609, statusCode, "PGS is NOT Authenticated")
                } else {
                    result = Result("GOOGLE_DOMAIN", 65537, statusCode, statusMessage)

                    // Only failures other than status 17 are logged as errors; the unauthenticated
                    // case just returns its result.
                    PGSLogger.e("[getRecallSessionId] - $result", "PGS_GET_RECALL_SESSION_ID_ERROR")
                }
            }

            listener(result, sessionId)
        }
    }

    /**
     * Matches exactly 32 hex characters of either case with no hyphens, so
     * "0123456789abcdef0123456789ABCDEF" passes and the 36-character hyphenated form does not.
     */
    internal fun isValidUUID(uuid: String): Boolean {
        val pattern = Pattern.compile("^[0-9a-fA-F]{32}$")
        val matcher = pattern.matcher(uuid)
        return matcher.find()
    }
}
