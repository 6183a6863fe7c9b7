/*
 * Decides whether a channel-connect web page may open for one of three location codes, builds its
 * URL, and handles the connect link the page fires. onLoadUrl runs the sign-in and
 * do-not-show-today checks, then gates for each location. For the default location those gates
 * read a per-player exposure count and date from ChannelConnectPreference and, when a channel is
 * already connected, block on a reward-status request. The web view client catches the connect
 * link, runs Session.connectToChannel, reloads the page on success and shows a result dialog.
 * onClosed writes the exposure data that onLoadUrl reads on the next open, so the two share
 * per-player stored state.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Session
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Clients should use [ChannelConnect.Default], [ChannelConnect.Guest], [ChannelConnect.Link]
 */
open class ChannelConnect private constructor(location: Int) : LocationContents(location) {

    companion object {
        @JvmField
        @Deprecated("")
        val TAG = ChannelConnect::class.java.name
    }

    /**
     * Prefix for every result message built here; 22001 to 22003 are the codes the nested
     * subclasses pass, and any other code is labelled unknown.
     */
    private val resultMessagePrefix: String = when (location) {
        22001 -> "DefaultLocation | "
        22002 -> "GuestLocation | "
        22003 -> "LinkLocation | "
        else -> "UnknownLocation | "
    }

    /**
     * Each option first gets a local default, which the matching gmc2 key may then replace; for
     * example, useDim starts true and becomes false if channel_connect_use_dim holds false.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
            .useTitleBar(false)
            .byGMC2Boolean("channel_connect_use_gnb") { config, value ->
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
                config.useTitleBar(value)
            }
            .useDim(true)
            .byGMC2Boolean("channel_connect_use_dim") { config, value ->
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
                config.useDim(value)
            }
            .strokeColor("#5d5dc8")
            .byGMC2StrokeColor("channel_connect_stroke_color")
            .useFloatingBackButton(false)
            .byGMC2Boolean("channel_connect_floating_back_button") { config, value ->
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
                config.useFloatingBackButton(value)
            }

    override val global: Contents.Global
        get() = ChannelConnectGlobal

    /**
     * Returns either the page URL or a failure result, and every early return keeps the page from
     * loading. The checks run in order: sign-in, then do-not-show-today (skipped when opened from
     * a deep link), then an empty URL, then the gates for the location.
     */
    override fun onLoadUrl(context: Context): Contents.URLResult {
        val localFactory = WebViewResult.Factory(global.contentsCode, resultMessagePrefix)
        when (location) {
            22001, 22002, 22003 -> {
                checkSignIn(resultMessagePrefix)?.let { result -> return result }
                if (!fromDeepLink) {
                    checkDoNotShowToday(
                            context,
                            ChannelConnectConfig.getChannelConnectDomain(),
                            resultMessagePrefix
                    )?.let { result -> return result }
                }
                val channelConnectUrl = ChannelConnectConfig.getChannelConnectUrl()
                // An empty configured URL gives result code 2 for all three locations.
                if (channelConnectUrl.isEmpty()) {
                    return toUrlResult(localFactory.create(2))
                }
                when (location) {
                    22001 -> {
                        if (!ChannelConnectConfig.isDefaultLocationEnabled)
                            return toUrlResult(localFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED))

                        // Exposure is stored per player id, so without an id there is no key and
                        // code 15 is returned.
                        val playerId = SessionImpl.getInstance()?.playerID
                        if (playerId.isNullOrEmpty())
                            return toUrlResult(localFactory.create(15))

                        val exposedCount = ChannelConnectPreference.getExposedCount(context, playerId)
                        // For example, 3 exposures against a maximum of 3 returns impression
                        // exceeded with the message "3 / 3".
                        if (exposedCount >= ChannelConnectConfig.getMaxDefaultLocationCount())
                            return toUrlResult(localFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED, additionalMessage = "$exposedCount / ${ChannelConnectConfig.getMaxDefaultLocationCount()}"))

                        // Dates are compared as yyyyMMdd strings in the US locale, so a stored
                        // date equal to today's string means the page has already shown today;
                        // onClosed writes that date.
                        val nowDate = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                        val exposedDate = ChannelConnectPreference.getExposedDate(context, playerId)
                        if (exposedDate == nowDate)
                            return toUrlResult(localFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY))

                        // A player with no connected channel skips the reward-status request and
                        // the page loads at once.
                        if (!ChannelConnectChannelManager.isConnectedAnyChannel)
                            return URLResult(channelConnectUrl, null)

                        // Blocks the calling thread until the status request calls back.
                        val result = getChannelConnectStatusSync()
                        val resultJson = result.data as? JSONObject
                        if (null != resultJson) {
                            val resultData = resultJson.optJSONObject("resultData")
                            // A missing resultData or channelRewards is treated as an empty array,
                            // which leaves isAllAcquiredRewards true.
                            val rewardsArray = resultData?.optJSONArray("channelRewards") ?: JSONArray()
                            var isAllAcquiredRewards = true
                            for (idx in 0 until rewardsArray.length()) {
                                val rewardObj = rewardsArray.optJSONObject(idx)
                                val status = rewardObj.optString("status")
                                // A reward counts as acquired only with status R or E, in any
                                // case; the first empty or other status stops the scan and lets
                                // the page show. For example, [R, e] hides the page, while [R, N]
                                // shows it.
                                if (status.isNullOrEmpty() || (!status.equals("R", true) && !status.equals("E", true))) {
                                    isAllAcquiredRewards = false
                                    break
                                }
                            }
                            if (isAllAcquiredRewards) {
                                // Saving the maximum as the count makes the limit check above fail
                                // on later calls, so the status request is not made again.
                                ChannelConnectPreference.saveExposedCount(context, playerId, ChannelConnectConfig.getMaxDefaultLocationCount())
                                return toUrlResult(localFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD))
                            }
                            return URLResult(channelConnectUrl, null)
                        }
                        // When the status result carries no JSONObject, such as after a network or
                        // parse error, that result is passed through instead of the page URL.
                        return URLResult(result)
                    }
                    22002 -> {
                        // For the guest location this check runs before the enabled flag is read.
                        if (ChannelConnectChannelManager.isConnectedAnyChannel) { // 이미 채널 연동을 한 유저일 경우 메시지를 보여준다
                            return toUrlResult(localFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST))
                        }
                        if (!ChannelConnectConfig.isGuestLocationEnabled)
                            return toUrlResult(localFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED))
                    }
                }
                // The link location, and the guest location once its checks pass, load the URL
                // with no further gates.
                return URLResult(channelConnectUrl, null)
            }
            else -> {
                // An unknown location gives code 7, with the location number as the message.
                return toUrlResult(localFactory.create(7, additionalMessage = location.toString()))
            }
        }
    }

    /**
     * Turns the callback request into a blocking call; if toSync yields null, result code 0 from
     * resultFactory is returned.
     */
    private fun getChannelConnectStatusSync(): WebViewResult = WebViewUtil.toSync { cont: Continuation<WebViewResult> ->
        getChannelConnectStatus { result -> cont.resume(result) }
    } ?: resultFactory.create(0)

    /**
     * Sends a GET to the configured domain followed by /channelreward/status. On each path,
     * onReceive gets one result: code 2 for an empty domain, or the mapped HTTP outcome.
     */
    private fun getChannelConnectStatus(onReceive: (result: WebViewResult) -> Unit) {
        Log.d(TAG, "Request /channelreward/status")
        val localFactory = WebViewResult.Factory(ChannelConnectGlobal.contentsCode, resultMessagePrefix)

        val domain = ChannelConnectConfig.getChannelConnectDomain()
        if (domain.isEmpty()) {
            onReceive(localFactory.create(2))
            return
        }

        val url = Uri.parse(domain)
        val restfulUrl = url.buildUpon().appendPath("channelreward").appendPath("status").build().toString()

        val session = SessionImpl.getInstance()
        val params = HashMap<String, String>()
        params["gameCode"] = Configuration.getGameCode()
        params["playerId"] = session.playerID
        params["os"] = "AOS"
        params["localeCode"] = Locale.getDefault().toString()
        val characterId = ChannelConnectConfig.getCharacterId()
        // characterId and channels are added only when they are non-empty.
        if (characterId != null && characterId.isNotEmpty()) {
            params["characterId"] = characterId
        }
        val channels = ChannelConnectChannelManager.connectedChannels
        if (channels.isNotEmpty())
            params["channels"] = channels
        val request = HttpAsyncTask(restfulUrl, "GET")
        request.addHeader("Accept", "application/json")
        request.execute(params) { result, response ->
            // the JSON response becomes the data of the status result
            val statusResult = if (result.isSuccess) {
                try {
                    // A null body becomes an empty string, which fails to parse, so it ends up
                    // like any other non-JSON body: an unknown error carrying the raw response.
                    localFactory.create(WebViewResult.RESULT_CODE_SUCCESS, data = JSONObject(response ?: ""))
                } catch (e: JSONException) {
                    localFactory.create(WebViewResult.RESULT_CODE_UNKNOWN_ERROR, additionalMessage = response)
                }
            } else {
                // A transport failure becomes a network error carrying the result's text.
                localFactory.create(WebViewResult.RESULT_CODE_NETWORK_ERROR, additionalMessage = result.toString())
            }
            onReceive(statusResult)
        }
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Only the connect link on the nmwebview host is handled here. Returning true keeps
             * the web view from navigating to it, and every other URL gets the default handling.
             */
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                        && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                        && WebViewDeepLinkUtil.matches(uri.path, "connect")
                ) {
                    // A dialog exists only when the controller is a WebViewController; otherwise
                    // it is null and the hide and show calls do nothing.
                    startConnectDeepLink(view, uri, (controller as? WebViewController)?.dialog)
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    /**
     * Each guard below logs and returns without showing any dialog.
     */
    private fun startConnectDeepLink(webView: WebView?, uri: Uri, dialog: Dialog?) {
        if (webView == null) {
            Log.d(TAG, "/connect webView is null")
            return
        }
        val activity = webView.context as? Activity
        if (activity == null || activity.isFinishing) {
            Log.d(TAG, "/connect activity is null or finishing")
            return
        }
        val channelCode = uri.getQueryParameter("channelcode")
        Log.d(TAG, "/connect channelCode:$channelCode")
        if (channelCode.isNullOrEmpty()) {
            Log.d(TAG, "/connect channelCode is null or empty")
            return
        }
        val session = com.zalvovan.Session.getInstance()
        if (session == null) {
            Log.d(TAG, "session is not initialized")
            return
        }

        var channelName: String? = null
        var channelIdKey: String? = null
        // Takes the first registered channel whose code equals the link's channelcode. If none
        // matches, channelName stays null and is still passed to connectToChannel.
        for (channelKey in ChannelManager.getInstance().channelKeys) {
            val channel = ChannelManager.getInstance().getChannel(channelKey)
            if (null != channel && channel.getCode() == channelCode) {
                channelName = channel.getName()
                channelIdKey = channel.getIdKey()
                break
            }
        }

        // Only for the Facebook channel, and only when the Unity Facebook class is present, the
        // dialog is hidden while connecting and shown again in the callback.
        val shouldRunWithUnity = "Facebook" == channelName
                && Utils.containsClass("com.facebook.unity.FB")

        if (shouldRunWithUnity) {
            Log.d(TAG, "connectToChannel unity facebook sdk : hide dialog")
            dialog?.hide()
        }
        Log.d(TAG, "channelName : $channelName")
        session.connectToChannel(channelName, com.zalvovan.Session.ConnectToChannelListener { result, channelConnectOptions ->
            Log.v(TAG, "connectToChannel callback | onConnect : $result")

            if (shouldRunWithUnity) {
                Log.d(TAG, "connectToChannel unity facebook sdk : show dialog")
                dialog?.show()
            }

            // Maps the connect result code to a message; every branch gives text, which is shown
            // in a dialog below.
            val msg = when (result.code) {
                0 -> {
                    // Uses the localized name from auth.channel.<code>, falls back to channelName
                    // when that is empty, and uses an empty string if both are missing.
                    val authChannelName = getString(activity, "auth.channel.${channelCode}").let {
                        if (it.isEmpty()) channelName else it
                    } ?: ""
                    val channelId = session.getChannelID(channelName)
                    ChannelConnectLog.sendChannelConnectedLog(Configuration.getGameCode(), channelCode, channelId)

                    channelIdKey?.takeIf { it.isNotEmpty() }?.let {
                        // Strips "Key" from the id key before storing it; for example, an id key
                        // xKey is stored as x.
                        ChannelConnectChannelManager.connectedChannelsByChannelConnect.add(it.replace("Key", ""))
                    }

                    val url = ChannelConnectConfig.getChannelConnectUrl()
                    Log.v(TAG, "url : $url")
                    // Reloads the page so it reflects the new connection.
                    webView.loadUrl(url)

                    getString(activity, "auth.msg.5", authChannelName)
                }
                65539, 65540 -> {
                    getString(activity, "auth.error.3") + "\n" +
                            getString(activity, "auth.error.1", result.code)
                }
                131073 -> { // 채널 연동 취소
                    getString(activity, "auth.cancel")
                }
                196614 -> {
                    getString(activity, "auth.progress")
                }
                327682 -> {
                    // For this code, selects the first Cancel option with a null listener, then
                    // shows auth.msg.8.
                    for (channelConnectOption in channelConnectOptions) {
                        if (channelConnectOption.getType() == com.zalvovan.Session.ChannelConnectOptionType.Cancel) {
                            session.selectChannelConnectOption(channelConnectOption, null)
                            break
                        }
                    }

                    getString(activity, "auth.msg.8")
                }
                else -> {
                    getString(activity, "auth.error.2") + "\n" +
                            getString(activity, "auth.error.1", result.code)
                }
            }
            // The activity may finish while connecting; in that case the message is only logged.
            if (!activity.isFinishing) {
                DialogUtil.showDialog(activity) { builder ->
                    builder.setMessage(msg)
                }
            } else {
                Log.w(TAG, "activity is finishing : $msg")
            }
        })
    }

    /**
     * Looks up a string resource by name in the locale context of the activity. A
     * NotFoundException gives an empty string, which the channel-name lookup above treats as
     * absent.
     */
    private fun getString(activity: Activity, resName: String, vararg formatArgs: Any?): String {
        val resourceContext = WebViewUtil.getLocaleContext(activity)
        try {
            val resId = Utils.getResourceId(resourceContext, "string", resName)
            return resourceContext.getString(resId, *formatArgs)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Closing the default location writes today's date and adds one to the player's exposure
     * count, the values onLoadUrl checks next time. Nothing is saved when the player id or
     * application context is missing. The other locations only send the closed log.
     */
    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        ChannelConnectLog.sendClosedLog(location)

        if (location == 22001) {
            val playerId = SessionImpl.getInstance()?.playerID
            val applicationContext = activity.applicationContext
            if (!playerId.isNullOrEmpty() && applicationContext != null) {
                ChannelConnectPreference.apply {
                    saveExposeDate(activity, playerId)
                    addExposedCount(activity, playerId)
                }
            }
        }

        return super.onClosed(activity, eventResult)
    }

    /**
     * The location code passed here chooses the branches in onLoadUrl and onClosed.
     */
    class Default : ChannelConnect(22001)

    class Guest : ChannelConnect(22002)

    class Link : ChannelConnect(22003)

}
