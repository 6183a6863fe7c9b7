/*
 * Runs the SDK session lifecycle as one shared instance. initialize registers an auth-data event
 * listener, makes sure a player ID is stored, warms up advertising identifiers and asks
 * PlatformDetails for server constants. The reply moves sessionStatus from INITIALIZING to
 * INITIALIZED, or back to NONE, and then runs every task parked in the queue. signIn goes through
 * checkSessionStatus, which parks the request in that queue while constants are missing; doSignIn
 * then sends playerID, deviceKey and advertising ID to the auth gateway and stores the returned
 * token, region and cipher keys through AuthDataManager. The OTP methods check input locally, call
 * SessionNetwork and turn server result codes into Result objects for their listeners. Many
 * getters and setters go through the application context from ActivityManager and return null or
 * do nothing when it is absent; session changes reach registered SessionCallbacks from a snapshot,
 * newest first.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.log.LogManager;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.logger.Logger;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, reached through getInstance. The constructor is private and the holder
 * creates the instance, so all state below is shared by every caller in the process.
 */
public class SessionImpl {

    private static final String TAG = SessionImpl.class.getName();

    /**
     * Holds deferred work, mostly signIn(listener, true) tasks added by checkSessionStatus while
     * constants are not yet loaded. The onGet handler in requestGmc2 drains it after a success and
     * after a failure alike, once the create listener has been told.
     */
    private volatile Queue<Runnable> queue = new LinkedList<Runnable>();
    /**
     * Moves NONE to INITIALIZING when requestGmc2 starts, then to INITIALIZED on a successful
     * onGet or back to NONE on failure. checkSessionStatus reads it to decide whether a sign-in
     * runs now, waits in the queue or is refused.
     */
    private volatile SessionStatus sessionStatus = SessionStatus.NONE;
    /**
     * Set by checkSessionStatus whenever a sign-in goes ahead or is queued, and cleared on every
     * outcome path of the doSignIn response block and on each rejection. While it is set, a second
     * direct signIn call is answered with the "Already API called" result instead of sending a
     * request.
     */
    private volatile boolean isCalledSignIn = false;
    /**
     * Notification methods copy this list into an array under a lock on this and then walk the
     * copy. A callback that adds or removes callbacks during a notification does not change the
     * round in progress.
     */
    private Vector<SessionCallback> sessionCallbacks = new Vector<SessionCallback>();
    /**
     * Memory cache for getTrackingID, so the persisted value is read or generated once per
     * process.
     */
    private String trackingID;
    /**
     * JSON object text of channel code to connected channel user ID, sent as the NMChannelUserID
     * cookie. initialize resets it to "{}", and reloadChannelUserIDJsonString rebuilds it on
     * sign-in and on updates 3 to 5.
     */
    private String channelUserIDJsonString;

    /**
     * Initialization-on-demand holder: the JVM initializes this nested class on the first
     * getInstance call, and class initialization is serialized, so exactly one SessionImpl is
     * built without explicit locking.
     */
    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    /**
     * Private so getInstance is the only way to reach the session.
     */
    private SessionImpl() {
    }

    /**
     * 세션을 초기화한다.
     */
    public void initialize() {
        // With a null listener no onComplete is delivered; the outcome shows only through
        // sessionStatus and the session callbacks.
        initialize(null);
    }

    /**
     * 세션을 초기화시킨다. 완료되면 Listener를 통해서 결과가 전달된다.
     * @param listerner 결과가 전달되는 콜백 listener
     */
    public void initialize(final Session.CreateSessionListener listerner) {

        // Set on every initialize call, including the retry that checkSessionStatus triggers when
        // status is NONE. Auth data changes therefore reach this singleton's callbacks no matter
        // who started initialization.
        AuthDataManager.INSTANCE.setSessionEventListener(new AuthDataManager.SessionEventListener() {

            @Override
            public void onSessionChanged(int state) {
                // Translates auth-data states into update action codes. State 1 becomes onSigned;
                // 2 and 3 become onUpdated(3) and onUpdated(4), each followed by a logout of
                // channels other than the current one; 4 becomes onUpdated(5). Any other state is
                // ignored. onUpdated rebuilds the channel user ID JSON for codes 3 to 5, so these
                // events refresh the cookie too.
                switch(state) {
                    case 1:
                        onSigned();
                        break;
                    case 2:
                        onUpdated(3);
                        ChannelManager.getInstance().channelLogoutWithoutCurrentChannel("");
                        break;
                    case 3:
                        onUpdated(4);
                        ChannelManager.getInstance().channelLogoutWithoutCurrentChannel("");
                        break;
                    case 4:
                        onUpdated(5);
                        break;
                }
            }
        });

        // Runs before any request so that a player ID exists in storage. On first launch a new one
        // is generated here; the returned value is not needed.
        checkPlayerID();
        ChannelManager.getInstance().initialize();

        // Advertising Id
        initAdvertisingId();
        initAppSetId();
        // The OAID lookup is started only for the NChina SDK type; advertising ID and app set ID
        // are started for every type.
        if (Configuration.getSDKType() == Configuration.SDKType.NChina) {
            initOaid();
        }

        // Cookies carry an empty JSON object until a sign-in or a channel update rebuilds the
        // string.
        channelUserIDJsonString = "{}";

        String market = Configuration.getMarket();
        // The configured market is written to the log extension cache only when one is configured
        // and the cache has no I_NMMarket value yet, so an earlier stored value is never
        // overwritten.
        if((!TextUtils.isEmpty(market)) && TextUtils.isEmpty(LogExtensionCache.getInstance().get("I_NMMarket")))
            LogExtensionCache.getInstance().put("I_NMMarket", market);

        // The constants request goes out last. The log timer is started as soon as requestGmc2
        // returns, which can be before its onGet reply arrives.
        requestGmc2(listerner);
        LogManager.getInstance().makeLogTimer();
    }

    /**
     * Zalvovan 서버에서 구성 정보를 읽기 위해서 GMC2에 URL을 요청한다.
     * @param listener 결과가 전달되는 콜백 listener
     */
    public void requestGmc2(final Session.CreateSessionListener listener) {
        // Set before the context check. With no application context no request is made and the
        // status stays INITIALIZING, so later sign-ins are queued and wait for an onGet that this
        // call did not start.
        sessionStatus = SessionStatus.INITIALIZING;

        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            // Identifies the game to PlatformDetails by game code, zone, major version and SDK
            // type, all read from Configuration at call time.
            PlatformDetails.Configuration configuration = new PlatformDetails.Configuration(
                    Configuration.getGameCode(), Configuration.getZone(), Configuration.getMajorVersion(), Configuration.getSDKType());

            PlatformDetails.INSTANCE.initialize(context, configuration, new PlatformDetails.InitializeListener() {

                @Override
                public void onGet(Result result) {
                    Log.v(TAG, "onGetGMC2" + result);

                    // The order matters on success. The logger is set up before the gameStart log,
                    // and the localized level is stored before status becomes INITIALIZED.
                    // onCreated runs next, so callbacks already see INITIALIZED. doInitialize then
                    // applies the locale and fires onInitialized.
                    if (result.isSuccess()) {
                        Log.v(TAG, "get saved constants, check required urls");

                        initLogger();      // init zalvovanSLogger
                        ZalvovanLog.gameStart();
                        notifySettingInfo();
                        setLocalizedLevel();

                        Log.v(TAG, "initialize succeed");
                        sessionStatus = SessionStatus.INITIALIZED;
                        CommonLogManager.getInstance().onConstantsRefreshed();
                        onCreated();   // notify to session callbacks

                        doInitialize();
                    } else {
                        // Going back to NONE means the next direct signIn queues itself and calls
                        // initialize again, while tasks already in the queue are refused with
                        // -101101 during the drain below.
                        sessionStatus = SessionStatus.NONE;
                        Log.e(TAG, "Fail to get zalvovanS constants");
                    }

                    // The listener runs after sessionStatus and callbacks are updated and before
                    // queued tasks run, so a listener that calls signIn directly is handled with
                    // the new status.
                    if(listener != null) {
                        listener.onComplete(result);
                    }

                    // Runs until the queue is empty, so tasks added while draining also run here.
                    // Each queued sign-in re-enters signIn with isRequestAtQueue true: after a
                    // success it proceeds to doSignIn, and after a failure checkSessionStatus
                    // refuses it because the status is below INITIALIZED.
                    while(queue.peek() != null) {
                        Log.d(TAG, "queue poll...");
                        Runnable task = queue.poll();

                        if(task != null) {
                            task.run();
                        }
                    }
                }

                @Override
                public void onRefreshed(Result result) {
                    Log.v(TAG, "get constants refreshed.");
                    // A constants refresh after initialization only tells CommonLogManager; the
                    // logger, localized level and session status are not re-read.
                    CommonLogManager.getInstance().onConstantsRefreshed();
                }
            });
        }
    }

    /**
     * Zalvovan 서버에 사용자 로그인을 요청한다.
     * @param listener 로그인 여부가 전달되는 콜백 listener
     */
    public void signIn(Session.SignInListener listener) {
        // A direct call from the game, so the duplicate-call guard applies, unlike queued retries
        // that pass true.
        signIn(listener, false);
    }

    /**
     * Zalvovan 서버에 사용자 로그인을 요청한다.
     * @param listener 로그인 여부가 전달되는 콜백 listener
     * @param isRequestAtQueue 큐에 저장되어 시작 요청되었는지 알리는 여부
     */
    public void signIn(Session.SignInListener listener, boolean isRequestAtQueue) {
        Log.v(TAG, "API called : signIn 1");

        // checkSessionStatus either answers the listener itself, parks the call in the queue, or
        // returns true once constants are loaded; doSignIn runs only in the last case.
        if(!checkSessionStatus(listener, isRequestAtQueue)) {
            return;
        }

        doSignIn(listener);
    }

    /**
     * 세션 데이터를 새로운 playerID, deviceKey로 초기화한다.
     * <p><b>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</b></p>
     */
    public void resetSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // A random UUID without its four dashes gives a 32-character upper-case hex string; the
        // device key below is built the same way.
        String playerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Log.d(TAG, "generate new PlayerID : " + playerID);

        String deviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Log.d(TAG, "generate new DeviceKey : " + deviceKey);

        // Channel state is reset before the new identifiers are stored.
        ChannelManager.getInstance().resetChannel();

        // Pairs the two new identifiers with null for the token, region, country, connected
        // channels, cipher keys and world. What AuthDataManager does with these null entries is up
        // to its set method.
        Map<String, Object> sessionData = new HashMap<>();
        sessionData.put("playerID", playerID);
        sessionData.put("deviceKey", deviceKey);
        sessionData.put("gameToken", null);
        sessionData.put("region", null);
        sessionData.put("joinedCountryCode", null);
        sessionData.put("connectedChannelsByAuthServer", null);
        sessionData.put("cipherKeyList", null);

        sessionData.put("worldID", null);

        // Without an application context nothing is stored and the generated IDs are lost;
        // getPlayerID and getDeviceKey will later create their own.
        if (context != null) {
            AuthDataManager.INSTANCE.set(context, sessionData);
        }

        // Callbacks are told only once the session is INITIALIZED or SIGNIN_COMPLETE. During NONE
        // or INITIALIZING, the later doInitialize delivers onInitialized anyway.
        if (SessionStatus.INITIALIZED == sessionStatus || SessionStatus.SIGNIN_COMPLETE == sessionStatus) {
            onInitialized();
        }
    }

    /**
     * OTP 인증 번호를 생성한다.
     * @param listener 생성 결과가 전달되는 콜백 listener
     */
    public void issueOTP(final Session.IssueOTPListener listener) {
        // 입력값 체크
        int otpLength = Session.OTP_LENGTH;
        // OTP_LENGTH must lie in 8..16 inclusive. For example, 7 or 17 is refused with detail
        // -106100, an empty code and an empty history list, and nothing is sent to the server; the
        // checks below answer the same way.
        if(8 > otpLength || 16 < otpLength) {
            listener.onIssue(
                    new Result(196610, -106100, "Session.OTP_LENGTH is invalid(8~16) : " + otpLength), "",
                    new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        int otpLifeCycle = Session.OTP_LIFE_CYCLE;
        // OTP_LIFE_CYCLE must lie in 180..86400 inclusive, checked before the history period and
        // the token.
        if(180 > otpLifeCycle || 86400 < otpLifeCycle) {
            listener.onIssue(
                    new Result(196610, -106101, "Session.OTP_LIFE_CYCLE is invalid(180 ~ 86400) : " + otpLifeCycle), "",
                    new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        int otpHistoryPeriod = Session.OTP_HISTORY_PERIOD;
        // Any history period below 1, including 0 and negatives, is refused with -106102.
        if(1 > otpHistoryPeriod) {
            listener.onIssue(
                    new Result(196610, -106102, "Session.OTP_HISTORY_PERIOD is invalid. use 0 < : " + otpHistoryPeriod), "",
                    new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        // gameToken 체크
        if(TextUtils.isEmpty(getGameToken())) {
            // An empty stored game token means the request cannot be made, so it is refused with
            // -106001 after the local setting checks.
            Log.e(TAG, "Not authenticated");
            listener.onIssue(
                    new Result(196609, -106001, "Not authenticated"), "",
                    new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        // Issue OTP
        String deviceId = Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext());
        // Sends the session identifiers, the current token and the three OTP settings. A missing
        // Android ID is sent as an empty string rather than null.
        OTPData.OTPIssueInfo otpIssueInfo =
                new OTPData.OTPIssueInfo(getPlayerID(), getDeviceKey(), ConfigurationImpl.getInstance().getGameCode(), getGameToken(),
                        Session.OTP_LENGTH, Session.OTP_LIFE_CYCLE, Session.OTP_HISTORY_PERIOD, ((deviceId != null) ? deviceId : ""));

        // The request goes to the gateway URL from the loaded constants. The callback below always
        // returns null to satisfy the Kotlin Function2 signature.
        SessionNetwork.INSTANCE.otpIssue(PlatformDetails.INSTANCE.getGatewayUrl(), otpIssueInfo, new Function2<Result, JSONObject, Unit>() {

            @Override
            public Unit invoke(Result result, JSONObject response) {
                // the response carries the issued OTP code, so it is not logged
                Log.d(TAG, "OTPIssue onReceived" + result);

                // fail 처리
                if (!result.isSuccess()) {
                    // A transport-level failure reaches the listener unchanged, with an empty code
                    // and no history.
                    listener.onIssue(
                            result, "", new ArrayList<Session.OTPAuthenticationHistory>());
                    return null;
                }

                // parse
                try {
                    // A null body is turned into a JSONException so that the single catch below
                    // builds the -106004 result.
                    if(response == null) {
                        throw new JSONException("response is null");
                    }

                    // A missing resultCode reads as -1, which falls into the non-200 branch and is
                    // reported with detail code -1.
                    int code = response.optInt("resultCode", -1);
                    String message = response.optString("resultMessage");

                    if(code == 200) {
                        // getJSONObject throws when resultData is missing or not an object, which
                        // also ends in the -106004 result.
                        JSONObject resultData = response.getJSONObject("resultData");

                        String otpCode = resultData.optString("otpCode");

                        JSONArray otpAuthenticationHistories = resultData.optJSONArray("otpAuthenticationHistories");
                        List<Session.OTPAuthenticationHistory> histories = new ArrayList<>();

                        // A present but empty history array gives a successful result with an
                        // empty list; an absent array is treated as a parse failure.
                        if(otpAuthenticationHistories != null) {
                            for(int i = 0; otpAuthenticationHistories.length() > i; i++) {
                                JSONObject otpHistory = otpAuthenticationHistories.getJSONObject(i);
                                String gameCode = otpHistory.optString("gameCode");
                                String otpAuthPlayerId = otpHistory.optString("otpAuthPlayerId");
                                String creationDate = otpHistory.optString("creationDate");

                                histories.add(new Session.OTPAuthenticationHistory(gameCode, otpAuthPlayerId, creationDate));
                            }
                        } else {
                            throw new JSONException("otpAuthenticationHistories is null");
                        }

                        listener.onIssue(
                                result, otpCode, histories);

                    } else {
                        String errorMessage = "Zalvovan auth server is fail errorCode : " + code + " ,errorMessage : " + message;
                        Result errorResult;
                        // Every non-200 server code is wrapped with result code 65538 and the
                        // server code as the detail code. For example, resultCode 500 yields
                        // Result(65538, 500, ...) with the server message inside the text.
                        switch(code) {
                            default:
                                errorResult = new Result(65538, code, errorMessage);
                                break;
                        }
                        listener.onIssue(
                                errorResult, "", new ArrayList<Session.OTPAuthenticationHistory>());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The detail code -106004 marks a response that could not be parsed, as
                    // opposed to transport failures or server error codes.
                    Result errorResult = new Result(196613, -106004, e.getMessage());
                    listener.onIssue(errorResult,
                            "", new ArrayList<Session.OTPAuthenticationHistory>());
                }


                return null;
            }
        });
    }

    /**
     * OTP 인증을 요청한다.
     * @param OTP OTP 번호
     * @param listener 요청한 결과가 전달되는 콜백 listener
     */
    public void requestOTPInfo(final String OTP, final Session.RequestOTPInfoListener listener) {
        // 입력값 체크
        int otpHistoryPeriod = Session.OTP_HISTORY_PERIOD;
        // Only the history period is checked here; the OTP length and life cycle settings apply to
        // issuing, not to lookups.
        if(1 > otpHistoryPeriod) {
            listener.onReceived(
                    new Result(196610, -107103, "Session.OTP_HISTORY_PERIOD is invalid. use 0 < : " + otpHistoryPeriod), new Session.OTPInfo(),
                    new Session.RestrictOTPInput());
            return;
        }

        // gameToken 체크
        if(TextUtils.isEmpty(getGameToken())) {
            // Refused with -107001 when no game token is stored, before the OTP itself is checked.
            Log.e(TAG, "Not authenticated");
            listener.onReceived(
                    new Result(196609, -107001, "Not authenticated"), new Session.OTPInfo(),
                    new Session.RestrictOTPInput());
            return;
        }

        // Null and empty OTP strings are both refused with -107100.
        if(TextUtils.isEmpty(OTP)) {
            listener.onReceived(
                    new Result(393217, -107100, "wrong OTP(null or empty)"), new Session.OTPInfo(),
                    new Session.RestrictOTPInput());
            return;
        }

        int otpLen = OTP.length();
        // The length is checked before the pattern so that 8 to 16 characters is reported
        // separately (-107101) from bad characters.
        if(8 > otpLen || 16 < otpLen) {
            listener.onReceived(
                    new Result(393217, -107101, "wrong OTP(length)"), new Session.OTPInfo(),
                    new Session.RestrictOTPInput());
            return;
        }

        // Pattern.matches must match the whole input, so after the length check this only rejects
        // characters outside ASCII letters and digits. For example, "ABCD-1234" is 9 long, passes
        // the length check and fails here with -107102.
        if(!Pattern.matches("^[a-zA-Z0-9]{8,16}", OTP)) {
            listener.onReceived(
                    new Result(393217, -107102, "wrong OTP(not maches)"), new Session.OTPInfo(),
                    new Session.RestrictOTPInput());
            return;
        }

        // Request OTP
        String deviceId = Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext());
        // Unlike issueOTP, no length or life cycle setting is sent, only the history period
        // alongside the typed OTP.
        OTPData.OTPRequestInfo otpRequestInfo = new OTPData.OTPRequestInfo(getPlayerID(), getDeviceKey(), Configuration.getGameCode(), getGameToken(),
                OTP, Session.OTP_HISTORY_PERIOD, ((deviceId != null) ? deviceId : ""));

        SessionNetwork.INSTANCE.requestOTPInfo(PlatformDetails.INSTANCE.getGatewayUrl(), otpRequestInfo, new Function2<Result, JSONObject, Unit>() {

            @Override
            public Unit invoke(Result result, JSONObject response) {
                Log.d(TAG, "OTPIssue onReceived" + result + ", response : " + response);

                // fail 처리
                if (!result.isSuccess()) {
                    listener.onReceived(
                            result, new Session.OTPInfo(),
                            new Session.RestrictOTPInput());
                    return null;
                }

                // parse
                try {
                    if(response == null) {
                        throw new JSONException("response is null");
                    }

                    int code = response.optInt("resultCode", -1);
                    String message = response.optString("resultMessage");

                    // Success gives an OTPInfo built from the OTP the caller typed plus the
                    // server's playerId, gameRegion and history; an absent history array ends as a
                    // parse failure (-107004).
                    if(code == 200) {
                        JSONObject resultData = response.getJSONObject("resultData");

                        String playerId = resultData.optString("playerId");
                        String gameRegion = resultData.optString("gameRegion");

                        JSONArray otpAuthenticationHistories = resultData.optJSONArray("otpAuthenticationHistories");
                        List<Session.OTPAuthenticationHistory> histories = new ArrayList<>();

                        if(otpAuthenticationHistories != null) {
                            for(int i = 0; otpAuthenticationHistories.length() > i; i++) {
                                JSONObject otpHistory = otpAuthenticationHistories.getJSONObject(i);
                                String gameCode = otpHistory.optString("gameCode");
                                String otpAuthPlayerId = otpHistory.optString("otpAuthPlayerId");
                                String creationDate = otpHistory.optString("creationDate");

                                histories.add(new Session.OTPAuthenticationHistory(gameCode, otpAuthPlayerId, creationDate));
                            }
                        } else {
                            throw new JSONException("otpAuthenticationHistories is null");
                        }

                        Session.OTPInfo otpInfo = new Session.OTPInfo(OTP, playerId, gameRegion, histories);
                        listener.onReceived(
                                result, otpInfo,
                                new Session.RestrictOTPInput());
                    } else {
                        String errorMessage = "Zalvovan auth server is fail errorCode : " + code + " ,errorMessage : " + message;
                        Result errorResult;
                        Session.RestrictOTPInput restrictOTPInput = new Session.RestrictOTPInput();

                        // Maps server codes to session results. 404 and 1001 give 393217/-105102,
                        // 1002 gives 393218/-105100, and 2001 gives 393219/-105101 together with
                        // the fail count and retry time. Any other code gives 65538 with the
                        // server code as the detail. copyPlayerIDWithOTP uses the same table.
                        switch(code) {
                            case 404:
                            case 1001:
                                errorResult = new Result(393217, -105102, errorMessage);
                                break;
                            case 1002:
                                errorResult = new Result(393218, -105100, errorMessage);
                                break;
                            case 2001:
                                errorResult = new Result(393219, -105101, errorMessage);
                                // For 2001 the restriction data must be present. If resultData is
                                // missing, getJSONObject throws, and the caller receives the
                                // -107004 parse result with an empty restriction instead of the
                                // 2001 result.
                                JSONObject resultData = response.getJSONObject("resultData");
                                // A missing fail count is reported as -1 and a missing retry time
                                // as an empty string.
                                int otpAuthenticationFailCount = resultData.optInt("otpAuthenticationFailCount", -1);
                                String retryDatetime = resultData.optString("retryDatetime");
                                restrictOTPInput = new Session.RestrictOTPInput(otpAuthenticationFailCount, retryDatetime);
                                break;
                            default:
                                errorResult = new Result(65538, code, errorMessage);
                                break;

                        }

                        listener.onReceived(errorResult, new Session.OTPInfo(), restrictOTPInput);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Result errorResult = new Result(196613, -107004, e.getMessage());
                    listener.onReceived(errorResult, new Session.OTPInfo(), new Session.RestrictOTPInput());
                }

                return null;
            }
        });

    }

    /**
     * OTP로 인증 서버에서 받은 PlayerID를 현재 사용자에 저장한다.
     * @param OTP OTP 번호
     * @param listener 응답 결과가 전달되는 콜백 listener
     */
    public void copyPlayerIDWithOTP(final String OTP, final Session.CopyPlayerIDWithOTPListener listener) {
        // 입력값 체크
        // gameToken 체크
        if(TextUtils.isEmpty(getGameToken())) {
            // This path checks no OTP settings, only the token and then the OTP text, with detail
            // codes in the -108xxx range.
            Log.e(TAG, "Not authenticated");
            listener.onCopy(
                    new Result(196609, -108001, "Not authenticated"),
                    new Session.RestrictOTPInput());
            return;
        }

        if(TextUtils.isEmpty(OTP)) {
            listener.onCopy(
                    new Result(393217, -108100, "wrong OTP(null or empty)"),
                    new Session.RestrictOTPInput());
            return;
        }

        int otpLen = OTP.length();
        // The same 8 to 16 character and letter/digit rules as requestOTPInfo, with their own
        // detail codes -108101 and -108102.
        if(8 > otpLen || 16 < otpLen) {
            listener.onCopy(
                    new Result(393217, -108101, "wrong OTP(length)"),
                    new Session.RestrictOTPInput());
            return;
        }

        if(!Pattern.matches("^[a-zA-Z0-9]{8,16}", OTP)) {
            listener.onCopy(
                    new Result(393217, -108102, "wrong OTP(not maches)"),
                    new Session.RestrictOTPInput());
            return;
        }

        // copy OTP
        String deviceId = Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext());
        // Carries no OTP settings, only identifiers, the token, the OTP and the Android ID, or ""
        // when none is available.
        OTPData.OTPVerifyInfo otpVerifyInfo = new OTPData.OTPVerifyInfo(getPlayerID(), getDeviceKey(), Configuration.getGameCode(), getGameToken(),
                OTP, ((deviceId != null) ? deviceId : ""));

        SessionNetwork.INSTANCE.otpVerify(PlatformDetails.INSTANCE.getGatewayUrl(), otpVerifyInfo, new Function2<Result, JSONObject, Unit>() {

            @Override
            public Unit invoke(Result result, JSONObject response) {
                Log.d(TAG, "OTPVerify onReceived" + result + ", response : " + response);

                // fail 처리
                if (!result.isSuccess()) {
                    listener.onCopy(
                            result, new Session.RestrictOTPInput());
                    return null;
                }

                // parse
                try {
                    if(response == null) {
                        throw new JSONException("response is null");
                    }

                    int code = response.optInt("resultCode", -1);
                    String message = response.optString("resultMessage");

                    if(code == 200) {
                        JSONObject resultData = response.getJSONObject("resultData");
                        // A 200 reply without a usable playerId is refused with -108103 and
                        // nothing is stored.
                        String playerID = resultData.optString("playerId");
                        if(TextUtils.isEmpty(playerID)) {
                            Result errorResult = new Result(65538, -108103, "response OTPVerify. but playerID is null");
                            listener.onCopy(
                                    errorResult, new Session.RestrictOTPInput());
                            return null;
                        }


                        String gameRegion = resultData.optString("gameRegion");

                        // set to cache
                        Context context = ActivityManager.getInstance().getApplicationContext();
                        // Switches the local session to the server's player. The token and channel
                        // data are nulled so that a new sign-in is needed, the region comes from
                        // the reply, and the terms of service are marked as shown. deviceKey and
                        // worldID are not put in this map, unlike resetSession.
                        Map<String, Object> sessionData = new HashMap<>();
                        sessionData.put("playerID", playerID);
                        sessionData.put("gameToken", null);
                        sessionData.put("region", gameRegion);
                        sessionData.put("joinedCountryCode", null);
                        sessionData.put("connectedChannelsByAuthServer", null);
                        sessionData.put("cipherKeyList", null);

                        sessionData.put("shownTermsOfService", "TRUE");

                        if (context != null) {
                            AuthDataManager.INSTANCE.set(context, sessionData);
                        }

                        // The caller hears success before the session callbacks receive
                        // onInitialized, so listener code runs ahead of the callback reactions.
                        listener.onCopy(result, new Session.RestrictOTPInput());
                        onInitialized();
                    } else {
                        String errorMessage = "Zalvovan auth server is fail errorCode : " + code + " ,errorMessage : " + message;
                        Result errorResult;
                        Session.RestrictOTPInput restrictOTPInput = new Session.RestrictOTPInput();

                        // The same code table as requestOTPInfo; for 2001 a missing resultData
                        // again turns into the -108004 parse result.
                        switch(code) {
                            case 404:
                            case 1001:
                                errorResult = new Result(393217, -105102, errorMessage);
                                break;
                            case 1002:
                                errorResult = new Result(393218, -105100, errorMessage);
                                break;
                            case 2001:
                                errorResult = new Result(393219, -105101, errorMessage);
                                JSONObject resultData = response.getJSONObject("resultData");
                                int otpAuthenticationFailCount = resultData.optInt("otpAuthenticationFailCount", -1);
                                String retryDatetime = resultData.optString("retryDatetime");
                                restrictOTPInput = new Session.RestrictOTPInput(otpAuthenticationFailCount, retryDatetime);
                                break;
                            default:
                                errorResult = new Result(65538, code, errorMessage);
                                break;

                        }

                        listener.onCopy(errorResult, restrictOTPInput);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Result errorResult = new Result(196613, -108004, e.getMessage());
                    listener.onCopy(errorResult, new Session.RestrictOTPInput());
                }

                return null;
            }
        });
    }

    /**
     * Reads logger settings from the loaded constants. It is synchronized on the instance, so two
     * overlapping onGet replies cannot configure Logger at the same time.
     */
    private synchronized void initLogger() {
        // Only a value equal to "true", ignoring case, enables the logger; a missing key or any
        // other text disables it.
        Boolean useLogger = "true".equalsIgnoreCase(PlatformDetails.INSTANCE.get("useLogger"));
        Logger.getConfig().setEnable(useLogger);

        if(useLogger) {
            String loggerUrl = PlatformDetails.INSTANCE.get("loggerUrl");
            String authentication = PlatformDetails.INSTANCE.get("loggerAuthentication");
            // Entry count used when loggerSize is absent, empty or not a number. For example, "12"
            // gives 12, while "abc" is swallowed by the catch and leaves 5.
            int logSize = 5;
            try {
                String sLogSize = PlatformDetails.INSTANCE.get("loggerSize");
                if (sLogSize != null && sLogSize.length() > 0) {
                    logSize = Integer.parseInt(sLogSize);
                }
            } catch (Exception e) {
            }

            try {
                // If the URL cannot be parsed, the catch skips the authentication value, the size
                // and the market label, but setEnable above has already been applied.
                Logger.init(ActivityManager.getInstance().getApplicationContext(), new URL(loggerUrl));
                Logger.setAuthenticateValue(authentication);
                Logger.getConfig().setLoggerTotalSize(logSize);

                // The market label defaults to "GGL" only when no labels.market entry exists yet,
                // so a value set elsewhere is kept.
                if(!Logger.getCommonParams().containsKey("labels.market"))
                    Logger.getCommonParams().put("labels.market", "GGL");

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a short notice about the running configuration. Both toasts are posted with
     * runOnUiThread, so they appear on the UI thread whichever thread delivers onGet.
     */
    private void notifySettingInfo() {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if(activity == null) {
            Log.e(TAG, "activity is null");
            return;
        }

        String zone = Configuration.getZone();
        if(TextUtils.isEmpty(zone)) {
            Log.e(TAG, "zone is null or empty");
            return;
        }

        // Zone "dev" always gets a toast, "real" gets one only when log output is enabled, and
        // every other zone shows nothing.
        if(zone.equalsIgnoreCase("dev")) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, "Configuration{zone=dev}", Toast.LENGTH_SHORT).show();
                }
            });

        } else if(zone.equalsIgnoreCase("real") && Configuration.getUseLog()) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, "Configuration{UseLog=true}", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void setLocalizedLevel() {
        // Reads the localizedLevel constant; when it is absent the configuration keeps its current
        // level.
        String localizedLevel = getUrl("localizedLevel");
        if(localizedLevel != null) {
            ConfigurationImpl.getInstance().setLocalizedLevel(localizedLevel);
        }
    }

    private void doInitialize() {
        // The application locale is changed before onInitialized, so callbacks already see the new
        // locale.
        ConfigurationImpl.getInstance().changeApplicationLocale();
        onInitialized();
    }

    public Queue<Runnable> getQueue() {
        // Returns the live queue itself, so tasks added by other classes run at the next onGet
        // drain.
        return queue;
    }

    public Map<String, String> getCommonCookies() {
        // Starts from the device info cookies and adds the game token. Extension cache entries
        // with non-empty values are copied last, so one with the same name as a device cookie
        // replaces it; for example, an extension entry named NMWorld would override the stored
        // world.
        Map<String, String> cookies = getZalvovanSDeviceInfo();

        cookies.put("NMGameToken", getGameToken());

        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if(keys != null) {
            for (String key : keys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                if(!TextUtils.isEmpty(value)) {
                    cookies.put(key, value);
                }
            }
        }

        return cookies;
    }

    /**
     * 프로모션 뷰에 사용할 gameCode, timeZone 등을 가진 쿠키를 생성한다.
     * @return 생성된 쿠키
     */
    public Map<String, String> getCookieForPromotionView() {
        // The market value is sent as marketType and channelingCode is fixed at "100". Region and
        // game token are turned into "" when null or empty, and the same player ID is sent under
        // three key spellings.
        String gameCode = Configuration.getGameCode();
        String countryCode = Configuration.getMarket();
        String timeZone = Utils.getTimeZone();

        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("gameCode", gameCode);
        cookies.put("channelingCode", "100");
        cookies.put("timeZone", timeZone);
        cookies.put("marketType", countryCode);
        cookies.put("NS_Lang", Locale.getDefault().toString());

        String region = getRegion();
        if(TextUtils.isEmpty(region)) {
            cookies.put("NS_Region", "");
        } else {
            cookies.put("NS_Region", region);
        }

        String playerID = getPlayerID();
        cookies.put("userId", playerID);
        cookies.put("playerID", playerID);
        cookies.put("playerId", playerID);

        String gameToken = getGameToken();
        if(TextUtils.isEmpty(gameToken)) {
            cookies.put("gameToken", "");
        } else {
            cookies.put("gameToken", gameToken);
        }

        // only the keys are logged, the values contain the game token
        Log.v(TAG, "cookie : " + cookies.keySet());

        return cookies;
    }

    /**
     * Builds an ID that stays the same for a device and game: the MD5 digest of androidID +
     * "_fixedPlayerID_" + gameCode. For example, Android ID "a1" and game code "g" hash
     * "a1_fixedPlayerID_g". It returns null if the context, Android ID or game code is missing.
     */
    private String getFixedPlayerID(Context context) {
        if(context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        String androidID = Utils.getAndroidID(context);
        if(TextUtils.isEmpty(androidID)) {
            Log.e(TAG, "androidID is null or empty");
            return null;
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if(TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null or empty");
            return null;
        }

        return Utils.getMD5Digest(androidID + "_fixedPlayerID_" + gameCode);
    }

    /**
     * Same scheme as getFixedPlayerID with the infix "_fixedDeviceKey_", so the two digests differ
     * for the same device and game.
     */
    private String getFixedDeviceKey(Context context) {
        if(context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        String androidID = Utils.getAndroidID(context);
        if(TextUtils.isEmpty(androidID)) {
            Log.e(TAG, "androidID is null or empty");
            return null;
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if(TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null or empty");
            return null;
        }

        return Utils.getMD5Digest(androidID + "_fixedDeviceKey_" + gameCode);
    }

    /**
     * Returns the stored player ID, creating and storing a random 32-character one when none
     * exists. getPlayerID delegates here, so the first read of the ID can also write it. It
     * returns null when there is no context.
     */
    private String checkPlayerID() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return null;
        }

        String playerID = AuthDataManager.INSTANCE.getPlayerID(context);

        if(TextUtils.isEmpty(playerID)) {
            // 랜덤값 생성 및 저장
            playerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            AuthDataManager.INSTANCE.setPlayerID(context, playerID);
            Log.d(TAG, "not saved. generate playerID : " + playerID);
        }

        return playerID;
    }

    private void initAdvertisingId() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Started without a callback, so any value found is not used here; doSignIn asks again
        // with a callback.
        Utils.getAdvertisingId(context, null);
    }

    private void initAppSetId() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAppSetId(context, null);
    }

    private void initOaid() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getOaid(context, null);
    }

    /**
     * Decides whether a sign-in may go ahead, and the order of the checks matters. A queued retry
     * after a failed initialization is refused first. Then a second direct call while one is
     * running is refused. Only then is the flag set and the status checked for deferral.
     */
    private boolean checkSessionStatus(final Session.SignInListener listener, boolean isRequestAtQueue) {
        // Zalvovan server에 constants를 성공적으로 가져왔는지 체크한다.
        if (isRequestAtQueue && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
            // A queued retry that finds constants still missing is answered with -101101; this is
            // how queued callers hear about an initialization failure.
            responseOnSignIn(listener, new Result(65538, -101101, "Fail to get Zalvovan constants"));
            isCalledSignIn = false;
            return false;
        }

        // 중복 호출 방지.
        if (!isRequestAtQueue && isCalledSignIn) {
            // The refusal also clears the flag, so the call after this one is not treated as a
            // duplicate even if the first sign-in is still pending.
            responseOnSignIn(listener, new Result(196614, -101100, "Already API called : signIn"));
            isCalledSignIn = false;
            return false;
        }

        // Set before any deferral, so a direct second call during initialization is refused rather
        // than queued twice.
        isCalledSignIn = true;

        // Session 생성 여부 체크
        if(SessionStatus.NONE == sessionStatus) {
            // No initialization has run or the last one failed. The retry is queued and initialize
            // is started so that its onGet drains the queue.
            Log.d(TAG, "not initialized. waiting...");

            Runnable task = new Runnable() {

                @Override
                public void run() {
                    signIn(listener, true);
                }
            };
            queue.add(task);

            // start one more. cuz. sdk not initialized.
            initialize(null);

            return false;
        } else if(SessionStatus.INITIALIZING == sessionStatus) {
            // A constants request is already in flight, so the retry is only queued and no second
            // initialize is started.
            Log.d(TAG, "session initialing.. waiting...");

            Runnable task = new Runnable() {

                @Override
                public void run() {
                    signIn(listener, true);
                }
            };
            queue.add(task);

            return false;
        }

        // Constants are loaded: the caller may send the sign-in now.
        return true;
    }

    /**
     * Prepares the response handler first, then sends the sign-in only after the advertising ID
     * callback supplies an ID, so the request waits for that lookup.
     */
    private void doSignIn(final Session.SignInListener listener) {
        Log.v(TAG, "API called : signIn 2");

        // Auth Server Launch (playerID, deviceKey)
        Function2<Result, JSONObject, Unit> block = new Function2<Result, JSONObject, Unit>() {

            @Override
            public Unit invoke(Result result, JSONObject res) {
                // Result code 65538 is parsed like a success because the body's errorCode decides
                // the outcome; any other failed result skips parsing and goes to the else branch.
                if (result.isSuccess() || (result.getCode() == 65538)) {

                    // A missing errorCode reads as -1, handled by case -1 with the transport
                    // result's details.
                    int resultCode = res.optInt("errorCode", -1);
                    String resultMessage = res.optString("errorMessage");

                    switch(resultCode) {
                    // accessToken, resultData and player are required (get calls that throw);
                    // region, joined country and cipher keys are optional and may be empty or
                    // null.
                    case 0:
                        try {
                            JSONObject resultData = res.getJSONObject("resultData");
                            JSONObject player = resultData.getJSONObject("player");

                            // NM_Auth_Server
                            String accessToken = resultData.getString("accessToken");

                            String gameRegion = player.optString("gameRegion");
                            String joinedCountryCode = player.optString("joinedCountryCode");

                            JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

                            // set to cache
                            Map<String, Object> sessionData = new HashMap<String, Object>();

                            // The token, region and keys are stored before onSigned, so callbacks
                            // and the channel JSON rebuild read the new session.
                            sessionData.put("gameToken", accessToken);
                            sessionData.put("region", gameRegion);
                            sessionData.put("joinedCountryCode", joinedCountryCode);
                            sessionData.put("connectedChannelsByAuthServer", makeConnectedChannelsByAuthServer(player));
                            sessionData.put("cipherKeyList", cipherKeyList);

                            Context context = ActivityManager.getInstance().getApplicationContext();
                            AuthDataManager.INSTANCE.set(context, sessionData);

                            // Notify core to signIn complete
                            onSigned();

                            // response sign in listener
                            responseOnSignIn(listener, result);

                            // Runs after the listener response has been posted; because that
                            // response may go through the UI thread, channel auto sign-in can
                            // start before the listener fires.
                            ChannelManager.getInstance().channelAutoSignIn(player);

                            // Cleared only after the session data is stored and the listener is
                            // scheduled, so a new direct signIn is accepted from here on.
                            isCalledSignIn = false;

                            // log signIn
                            ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {

                                @Override
                                public void run() {
                                    ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                                }
                            });
                        } catch (JSONException e) {
                            // A malformed success body gives code 196613 with the exception
                            // message and the endpoint path appended.
                            e.printStackTrace();
                            Result errorResult = new Result(196613, e.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                            responseOnSignIn(listener, errorResult);
                            isCalledSignIn = false;
                        }
                        break;
                    case 403:
                        // The errorCause text from the server is what the dialog shows, not
                        // errorMessage.
                        final String errorCause = res.optString("errorCause");
                        final Activity activity = ActivityManager.getInstance().getActivity();
                        // With no activity in front there is no one to show the box to, so the
                        // listener gets the refusal instead.
                        if (activity == null) {
                            responseOnSignIn(listener, new Result(65538, resultCode, "Zalvovan Auth Server errorCode : " + resultCode + ", errorMessage : " + errorCause + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)"));
                            isCalledSignIn = false;
                            return null;
                        }

                        // display messageBox
                        String localeResource = "nm_uiview_ok";
                        // The button label comes from the app's string resource named
                        // nm_uiview_ok.
                        final String buttonText = activity.getString(Utils.getStringId(activity, localeResource));

                        // Dialogs must be built on the UI thread; the listener is not called on
                        // this path, so the caller only sees the dialog.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Pressing the button ends the app's own process.
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                });
                                alertDialog.setMessage(errorCause);
                                alertDialog.show();
                            }
                        });
                        isCalledSignIn = false;
                        return null;

                    case 410:
                        // Both the result code and the detail code are -101104, and the server's
                        // errorMessage is kept.
                        Result errorResult = new Result(-101104, -101104, resultMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                        responseOnSignIn(listener, errorResult);
                        isCalledSignIn = false;
                        return null;
                    case -1:
                        // With no errorCode in the body, the transport result's detail code,
                        // message and HTTP status are reported under code 65538.
                        errorResult = new Result(65538, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                        responseOnSignIn(listener, errorResult);
                        isCalledSignIn = false;
                        return null;
                    default:
                        // Any other server errorCode becomes the detail code under 65538. For
                        // example, errorCode 500 with message "busy" yields Result(65538, 500,
                        // "Zalvovan Auth Server errorCode : 500, errorMessage : busy ...").
                        errorResult = new Result(65538, resultCode, "Zalvovan Auth Server errorCode : " + resultCode + ", errorMessage : " + resultMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");

                        responseOnSignIn(listener, errorResult);
                        isCalledSignIn = false;
                        return null;
                    }
                } else {
                    // Keeps the transport result's code and detail code and adds the HTTP status
                    // and endpoint path to the message.
                    Result errorResult = new Result(result.getCode(), result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");

                    responseOnSignIn(listener, errorResult);
                    isCalledSignIn = false;
                    return null;
                }

                // Reached only through case 0, both after a stored sign-in and after a parse
                // failure; every other branch returns earlier.
                checkGlobalLatency();
                return null;
            }
        };

        Context context = ActivityManager.getInstance().getApplicationContext();
        // The advertising ID is fetched again for this request; everything sent besides it is read
        // at the moment the callback runs.
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {

            @Override
            public void onReceived(String adId) {
                SessionNetwork.INSTANCE.signIn(
                        PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                        getPlayerID(),
                        getDeviceKey(),
                        Configuration.getGameCode(),
                        Utils.getAndroidID(context),
                        getCountryCode(),

                        adId,
                        block);
            }
        });
    }

    /**
     * Sometimes sends a GET to the latencyUrl constant. latencyUrlChance is a percentage; missing,
     * empty, non-digit or zero values disable it.
     */
    private void checkGlobalLatency() {
        String url = PlatformDetails.INSTANCE.get("latencyUrl");
        String urlChance = PlatformDetails.INSTANCE.get("latencyUrlChance");

        if(TextUtils.isEmpty(url))
            return;

        if(TextUtils.isEmpty(urlChance)) {
            return;
        }

        // isDigitsOnly also rejects signs, so negative chances count as disabled.
        if(!TextUtils.isDigitsOnly(urlChance)) {
            return;
        }

        int chance = Integer.valueOf(urlChance).intValue();
        if(chance == 0) {
            return;
        }

        Random rand = new Random();

        // randVal is uniform over 1..100. With chance 30, values 1 to 30 fire, about 30 percent of
        // sign-ins; a chance of 100 or more fires every time.
        int randVal = rand.nextInt(100) + 1;
        if(randVal <= chance) {
            HttpAsyncTask task = new HttpAsyncTask(url, "GET");
            // The response of this request is not read here.
            task.execute(null);
        }
    }

    private void responseOnSignIn(final Session.SignInListener listener, final Result result) {
        // A null listener is skipped with a log line, so internal callers may pass null.
        if(listener == null) {
            Log.v(TAG, "responseOnSignIn. listener is null");
            return;
        }

        final Activity activity = ActivityManager.getInstance().getActivity();

        // With no activity the listener is called at once on the current thread.
        if(activity == null) {
            Log.w(TAG, "responseOnSignIn. activity is null");
            listener.onSignIn(result);
            return;
        }

        // With an activity the listener call is posted to the UI thread, so code after
        // responseOnSignIn can run before the listener.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                listener.onSignIn(result);
            }
        });
    }

    /**
     * player ID를 반환한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @return player ID
     */
    public String getPlayerID() {
        // Goes through checkPlayerID, so reading the ID creates and stores one when none exists
        // yet.
        return checkPlayerID();
    }

    /**
     * player ID를 설정한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param playerID player ID
     */
    public void setPlayerID(String playerID) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            // The value is stored as given, without a format or emptiness check.
            AuthDataManager.INSTANCE.setPlayerID(context, playerID);
        }
    }

    /**
     * player 정보로 connectedChannelsByAuthServer를 저장한다.
     * @param player : Auth 통신 시 받은 player정보
     */
    void setPlayer(JSONObject player) {
        // Builds the channel map from the auth server's player object and stores it, replacing
        // what setConnectedChannelsByAuthServer stores.
        setConnectedChannelsByAuthServer(makeConnectedChannelsByAuthServer(player));
    }

    /**
     * connectedChannelsByAuthServer 수정.
     * <p><b>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</b></p>
     * @param connectedChannelsByAuthServer 변경할 connectedChannelsByAuthServer
     */
    public void setConnectedChannelsByAuthServer(Map<String, String> connectedChannelsByAuthServer) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        if(context != null) {
            AuthDataManager.INSTANCE.setConnectedChannelsByAuthServer(context, connectedChannelsByAuthServer);
        }
    }
    /**
     * connectedChannelsByAuthServer 설정.
     * <p><b>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</b></p>
     * @param player connectedChannelsByAuthServer를 설정할 player
     * @return connectedChannelsByAuthServer
     */
    public Map<String, String> makeConnectedChannelsByAuthServer(JSONObject player) {
        // Picks channel keys from the player object. Every key containing "Key" (case-sensitive)
        // except deviceKey, with a non-empty value, is kept. For example,
        // {"playerId":"p","aKey":"x1","bKey":"","deviceKey":"d"} gives {"aKey":"x1"}. A null
        // player gives an empty map.
        HashMap<String, String> connectedChannelsByAuthServerMap = new HashMap<String, String>();

        if(player == null) {
            return connectedChannelsByAuthServerMap;
        }

        Iterator<String> itr = player.keys();
        while(itr.hasNext()) {
            String key = itr.next();
            if(TextUtils.isEmpty(key)) {
                continue;
            }

            if(key.contains("Key") == false) {
                continue;
            }

            if(key.equals("deviceKey")){
                continue;
            }

            // optString turns non-string values into their string form, so a number under a
            // matching key is kept as text.
            String channelKey = player.optString(key);
            if(TextUtils.isEmpty(channelKey)) {
                continue;
            }

            connectedChannelsByAuthServerMap.put(key, channelKey);
        }

        return connectedChannelsByAuthServerMap;
    }

    /**
     * connectedChannelsByAuthServer의 channelKey와 channelUserID를 추가한다.
     * @param channelKey    channelKey
     * @param channelUserID channelUserID
     */
    public void addConnectedChannelsByAuthServer(String channelKey, String channelUserID) {
        // Empty or null channel key or user ID is ignored without storing anything.
        if(TextUtils.isEmpty(channelKey) || TextUtils.isEmpty(channelUserID)) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        if(context != null) {
            AuthDataManager.INSTANCE.addConnectedChannelsByAuthServer(context, channelKey, channelUserID);
        }
    }

    /**
     * IP를 반환한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @return 클라이언트 IP
     */
    public String getClientIP() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        if(context == null) {
            return null;
        } else {
            // With a context, the IP comes from PlatformDetails, while setClientIP writes through
            // SessionDataManager.
            return PlatformDetails.INSTANCE.getClientIP(context);
        }
    }

    /**
     * 클라이언트 IP 설정. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param clientIP IP
     */
    public void setClientIP(String clientIP) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            SessionDataManager.setClientIP(context, clientIP);
        }
    }

    /**
     * deviceKey를 반환한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @return deviceKey
     */
    public String getDeviceKey() {
        // Like checkPlayerID, this returns the stored device key or generates and stores a random
        // 32-character one on first read, and returns null when there is no context.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return null;
        }

        String deviceKey = AuthDataManager.INSTANCE.getDeviceKey(context);

        if(TextUtils.isEmpty(deviceKey)) {
            // 랜덤값 생성 및 저장
            deviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            Log.d(TAG, "deviceKey generate: " + deviceKey);
            AuthDataManager.INSTANCE.setDeviceKey(context, deviceKey);
            Log.d(TAG, "fixedDeviceKey generate : " + deviceKey);
        }

        return deviceKey;
    }

    /**
     * deviceKey를 설정한다.
     * <p><b>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</b></p>
     * @param deviceKey deviceKey
     */
    void setDeviceKey(String deviceKey) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            AuthDataManager.INSTANCE.setDeviceKey(context, deviceKey);
        }
    }

    /**
     * Tracking ID를 반환한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @return Tracking ID
     */
    public String getTrackingID() {
        // After the first call the cached value is returned without touching storage, so a later
        // change in SessionDataManager is not seen.
        if (trackingID != null) {
            return trackingID;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        trackingID = SessionDataManager.getTrackingID(context);

        if (TextUtils.isEmpty(trackingID)) {
            // A tracking ID is created only when none is stored, using the same 32-character
            // upper-case UUID form.
            trackingID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            SessionDataManager.setTrackingID(context, trackingID);
        }

        return trackingID;
    }

    /**
     * gameToken을 반환한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @return gameToken
     */
    public String getGameToken() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return null;
        }

        // An empty or null token is what issueOTP, requestOTPInfo, copyPlayerIDWithOTP and
        // setWorld treat as not signed in.
        return AuthDataManager.INSTANCE.getGameToken(context);
    }

    /**
     * game token을 설정한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param gameToken game token
     */
    void setGameToken(String gameToken) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            AuthDataManager.INSTANCE.setGameToken(context, gameToken);
        }
    }

    /**
     * cipherKeyList를 설정한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param cipherKeyList cipherKeyList
     */
    void setCipherKeyList(JSONArray cipherKeyList) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            AuthDataManager.INSTANCE.setCipherKeyList(context, cipherKeyList);
        }
    }

    /**
     * 가입 국가 코드를 반환한다.
     * @return 국가 코드
     */
    public String getJoinedCountryCode() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return null;
        }

        return AuthDataManager.INSTANCE.getJoinedCountryCode(context);
    }

    /**
     * 가입 국가 코드를 설정한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param joinedCountryCode 가입 국가 코드
     */
    void setJoinedCountryCode(String joinedCountryCode) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            AuthDataManager.INSTANCE.setJoinedCountryCode(context, joinedCountryCode);
        }
    }

    /**
     * 국가 코드를 반환한다.
     * @return 국가 코드
     */
    public String getCountryCode() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return null;
        }

        // Read through PlatformDetails, while setCountryCode writes through SessionDataManager.
        return PlatformDetails.INSTANCE.getCountryCode(context);
    }

    /**
     * 국가 코드를 설정한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param countryCode 국가 코드
     */
    public void setCountryCode(String countryCode) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            SessionDataManager.setCountryCode(context, countryCode);
        }
    }

    /**
     * City 를 반환한다.
     * @return City
     */
    public String getCity() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return null;
        }

        // Read through PlatformDetails, while setCity writes through SessionDataManager.
        return PlatformDetails.INSTANCE.getCity(context);
    }

    /**
     * City 를 설정한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param city City
     */
    public void setCity(String city) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            SessionDataManager.setCity(context, city);
        }
    }

    /**
     * 플레이어 지역 코드를 반환한다.
     * @return 지역 코드
     */
    public String getRegion() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return null;
        }

        // Also sent as NS_Region and NMRegion in the device cookies; null when there is no
        // context.
        return AuthDataManager.INSTANCE.getRegion(context);
    }

    /**
     * 플레이어 지역 코드를 설정한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param region 설정할 지역 코드
     */
    void setRegion(String region) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            AuthDataManager.INSTANCE.setRegion(context, region);
        }
    }

    /**
     * 월드 ID를 반환한다.
     * @return 월드 ID
     */
    public String getWorld() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return null;
        }

        return AuthDataManager.INSTANCE.getWorldID(context);
    }

    /**
     * 월드 ID를 설정한다. setWorld()를 호출하면 onUpdated() 를 콜백으로 전달한다.
     * @param worldID 설정할 월드 ID
     */
    public void setWorld(String worldID) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            return;
        }

        // Null or empty clears the stored world. onUpdated(1) follows only when a game token
        // exists, and no world log is sent on this path.
        if(TextUtils.isEmpty(worldID)) {
            Log.i(TAG, "worldID is null");
            AuthDataManager.INSTANCE.setWorldID(context, null);

            if(TextUtils.isEmpty(getGameToken())) {
                Log.v(TAG, "gameToken is null or empty");
                return;
            }

            onUpdated(1);
            return;
        }

        // More than 10 characters is refused before anything is stored; for example, "abcdefghijk"
        // (11) leaves the old world unchanged.
        if(worldID.length() > 10) {
            Log.e(TAG, "worldID's length can not be over 10");
            return;
        }

        // Stored in lower case with Locale.ROOT, so "World1" and "world1" count as the same world
        // and only the first call writes and notifies.
        final String lowerCaseWorld = worldID.toLowerCase(Locale.ROOT);
        if(!lowerCaseWorld.equals(getWorld())) {
            AuthDataManager.INSTANCE.setWorldID(context, lowerCaseWorld);

            // The world has already been stored at this point, so it is kept even when the update
            // callback is skipped for a missing player ID or token.
            if(TextUtils.isEmpty(getPlayerID())) {
                Log.v(TAG, "playerID is null or empty");
                return;
            }

            if(TextUtils.isEmpty(getGameToken())) {
                Log.v(TAG, "gameToken is null or empty");
                return;
            }

            onUpdated(1);
        }

        // The world log is sent for every accepted non-empty ID, even when it equals the stored
        // one.
        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                ZalvovanLog.sendSetWorldLog(lowerCaseWorld);
            }
        });
    }

    /**
     * 월드 ID를 전부 초기화한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     */
    void resetWorld() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            // Clears the world without callbacks or logging, unlike removeWorld.
            AuthDataManager.INSTANCE.setWorldID(context, null);
        }
    }

    /**
     * 월드 ID를 제거하고 onUpdated() 를 콜백으로 전달한다.
     */
    public void removeWorld() {
        // Does nothing when no world is stored. Otherwise the old value is logged on the thread
        // pool, the world is cleared, and onUpdated(2) fires whether or not a game token exists.
        final String savedWorld = getWorld();

        if(TextUtils.isEmpty(savedWorld)) {
            Log.v(TAG, "worldID is null");
            return;
        }

        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                ZalvovanLog.sendRemoveWorldLog(savedWorld);
            }
        });

        final Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            AuthDataManager.INSTANCE.setWorldID(context, null);
        }

        Map<String, Object> updatedMap = new HashMap<String, Object>();
        updatedMap.put("worldID", savedWorld);
        onUpdated(2);
    }

    /**
     * 현재 세션 상태를 반환한다.
     * @return 현재 세션 상태 값
     */
    public SessionStatus getStatus() {
        return sessionStatus;
    }

    /**
     * URL을 반환한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param key URL의 key
     * @return URL 값
     */
    public String getUrl(String key) {
        // Returns any loaded constant by key, not only URLs; setLocalizedLevel reads a plain
        // setting through it.
        return PlatformDetails.INSTANCE.get(key);
    }

    /**
     * 네트워크 교환시 사용할 cipher 정보를 반환한다. <b><font color='#FF0000'>Zalvovan Core SDK 내부 기능이므로 사용하지 않습니다.</font></b>
     * @param cipherType Cipher 타입
     * @return Cipher 정보
     */
    public Cipher getCipherData(CipherType cipherType) {
        if(cipherType == null) {
            Log.e(TAG, "cipherType is null");
            return null;
        }

        // A null type returns null; otherwise the stored cipher key list decides.
        return getCipherDataAtCipherKeyList(cipherType);
    }

    /**
     * Scans the cipher key list stored at sign-in and returns the first entry whose cipherType
     * text contains cipherType.getValue(). The match is by substring, so the list order decides
     * when several entries contain it. Missing secretKey or aesInitVec fields come back as null
     * inside the Cipher.
     */
    private Cipher getCipherDataAtCipherKeyList(CipherType cipherType) {
        // AuthServer에서 받은 cipherKeyList에서 cipherType에 맞는 secretKey, aesInitVec를 찾는다.

        String secretKey;
        String aesInitVec;

        Log.v(TAG, "getCipherDataAtCipherKeyList. cipherType : " + cipherType);

        Context context = ActivityManager.getInstance().getApplicationContext();
        // No context or no stored list gives null, the same as when no entry matches.
        JSONArray jsonArray = context != null ? AuthDataManager.INSTANCE.getCipherKeyList(context) : null;
        if (jsonArray == null) {
            Log.v(TAG, "cipherKeyList is null");
            return null;
        }

        try {
            // the list holds secret keys, so only its size is logged
            Log.v(TAG, "getCipherDataAtCipherKeyList. jsonArray length : " + jsonArray.length());
            for (int idx = 0; idx < jsonArray.length(); ++idx) {
                JSONObject jsonObject = jsonArray.getJSONObject(idx);

                String cipherTypeValue = jsonObject.optString("cipherType", null);
                secretKey = jsonObject.optString("secretKey", null);
                aesInitVec = jsonObject.optString("aesInitVec", null);

                if (cipherTypeValue == null || cipherTypeValue.contains(cipherType.getValue()) == false) {
                    continue;
                }

                return new Cipher(cipherType, secretKey, aesInitVec);
            }
        } catch (JSONException e) {
            // An entry that is not a JSON object stops the scan and the method returns null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 채널 유저 정보를 JOSN String 타입으로 반환한다.
     * @return JSON형태의 채널 유저 정보 스트링
     */
    public String getChannelUserIDJsonString() {
        // Returns the last built string and does not rebuild it; it is "{}" after initialize until
        // a sign-in or channel update.
        return channelUserIDJsonString;
    }

    /**
     * 채널 유저 정보를 재정리 및 JOSN String 타입으로 반환한다.
     * @return JSON형태의 채널 유저 정보 스트링
     */
    public String reloadChannelUserIDJsonString() {

        // Rebuilds the channel JSON from every channel key ChannelManager knows, mapping each
        // channel's code to its connected user ID, and caches the result for the cookies.
        JSONObject jsonObject = new JSONObject();

        Iterator<String> iterator =  ChannelManager.getInstance().getChannelKeys().iterator();

        while (iterator.hasNext()) {
            makeChannelUserIDJsonObject(jsonObject, iterator.next());
        }

        Log.v(TAG, "getChanneluserIDJsonString : " + jsonObject);

        channelUserIDJsonString = jsonObject.toString();
        return channelUserIDJsonString;
    }

    /**
     * 채널 유저 아이디를 새롭게 갱신한다.
     * @param jsonObject 채널 유저 정보를 담을 JSONObject
     * @param channelName 채널 이름
     */
    private void makeChannelUserIDJsonObject(JSONObject jsonObject, String channelName) {

        // The user ID comes from ChannelDataManager for the channel name; the JSON key is the
        // channel's code from ChannelManager.
        String channelUserID =
                ChannelDataManager.getConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), channelName);

        try {
            ChannelManager channelManager = ChannelManager.getInstance();
            // A channel without a connected ID is written with "" instead of being left out, so
            // every known channel code appears in the JSON.
            if (TextUtils.isEmpty(channelUserID)) {
                jsonObject.put(channelManager.getChannel(channelName).getCode(), "");
            } else {
                jsonObject.put(channelManager.getChannel(channelName).getCode(), channelUserID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cookie 로 사용할 Zalvovan 단말 정보 값을 가진 Map을 반환한다.
     * @return NMLanguage, NMOSVersion, NMPlatform, NMSDKVersion, NMPlayerID, NMCountryCode,
     * NMJoinedCountryCode, NMTimeZone, NMMarketType, NMGameCode, NMChannelUserID, NMDeviceModel,
     * NMDeviceKey, NMScreenSize, NMNetworkStatus 값을 가진 Map
     */
    public Map<String, String> getZalvovanSDeviceInfo() {
        // Builds the device cookies fresh on each call. Values may be null, for example region,
        // world or city before they are known, because HashMap accepts null values.
        Map<String, String> cookies = new HashMap<String, String>();
        String lang = Locale.getDefault().toString();
        String region = getRegion();

        // NS_Lang and NS_Region carry the same values as NMLanguage and NMRegion under the second
        // naming.
        cookies.put("NS_Lang", lang);
        cookies.put("NS_Region", region);

        cookies.put("NMLanguage", lang);
        cookies.put("NMDeviceLanguage", ConfigurationImpl.getInstance().getDefaultLanguage());
        cookies.put("NMRegion", region);
        cookies.put("NMOSVersion", android.os.Build.VERSION.RELEASE);
        cookies.put("NMPlatform", "Android");
        cookies.put("NMSDKVersion", Configuration.getSDKVersion());
        cookies.put("NMPlayerID", getPlayerID());
        cookies.put("NMCountryCode", getCountryCode());
        cookies.put("NMJoinedCountryCode", getJoinedCountryCode());
        cookies.put("NMTimeZone", Utils.getTimeZoneOnLog());
        cookies.put("NMMarketType", Configuration.getMarket());
        cookies.put("NMGameCode", Configuration.getGameCode());
        cookies.put("NMChannelUserID", getChannelUserIDJsonString());
        cookies.put("NMDeviceModel", Utils.getDeviceModelName());

        cookies.put("NMWorld", getWorld());

        cookies.put("NMLocalizedLevel", Configuration.getLocalizedLevel());

        cookies.put("NMCity", getCity());
        cookies.put("NMModel", android.os.Build.MODEL);
        cookies.put("NMManufacturer", android.os.Build.MANUFACTURER);

        Context context = ActivityManager.getInstance().getApplicationContext();
        Activity activity = ActivityManager.getInstance().getActivity();

        // NMDeviceKey is filled with the Android ID from Utils.getAndroidID, not with the session
        // deviceKey from getDeviceKey.
        cookies.put("NMDeviceKey", Utils.getAndroidID(context));
        cookies.put("NMScreenSize", Utils.getScreenSize(activity));
        cookies.put("NMNetworkStatus", Utils.getNetwork(context));

        return cookies;
    }

    /**
     * 세션 상태 콜백을 추가한다.
     * @param sessionCallback 세션 상태 콜백
     */
    void addSessionCallback(SessionCallback sessionCallback) {
        // Duplicates are not checked, so a callback added twice is notified twice.
        sessionCallbacks.add(sessionCallback);
    }

    /**
     * 세션 상태 콜백을 제거한다.
     * @param sessionCallback 세션 상태 콜백
     */
    void removeSessionCallback(SessionCallback sessionCallback) {
        sessionCallbacks.remove(sessionCallback);
    }

    /**
     * 현재 버전이 신버전인지 비교한다.
     * @param context 컨텍스트
     * @return 신버전 true, 구버전 false
     */
    boolean isNewVersion(Context context) {
        // Compares the stored core version with the current SDK version and stores the current one
        // when they differ. The result is true once per version change and false on later calls.
        String lastVersion = SessionDataManager.getCoreVersion(context);
        String currentVersion = Configuration.getSDKVersion();

        if(!lastVersion.equals(currentVersion)) {
            SessionDataManager.setCoreVersion(context, currentVersion);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 세션 상태가 생성되었을 때 콜백으로 전달한다.
     */
    void onCreated() {
        Log.d(TAG, "Session onCreated");

        Context context = ActivityManager.getInstance().getApplicationContext();

        // The new-version log is sent before callbacks hear onCreatedSession.
        if(isNewVersion(context)) {
            ZalvovanLog.sendNewVersion("Core", Configuration.getSDKVersion(), Configuration.getGameCode());
        }

        Object[] callbacks;
        synchronized (this) {
            callbacks = sessionCallbacks.toArray();
        }

        // Walks the snapshot from last to first, so the most recently added callback is told
        // first; the other notification methods use the same order.
        for (int idx = callbacks.length - 1; idx >= 0; idx--) {
            ((SessionCallback) callbacks[idx]).onCreatedSession();
        }
    }

    /**
     * 세션 상태가 초기화되었을 때 콜백으로 전달한다.
     */
    void onInitialized() {
        Log.d(TAG, "Session onInitialized");

        Object[] callbacks;
        synchronized (this) {
            callbacks = sessionCallbacks.toArray();
        }

        for (int idx = callbacks.length - 1; idx >= 0; idx--) {
            ((SessionCallback) callbacks[idx]).onInitializedSession();
        }
    }

    /**
     * 세션 상태가 로그인되었을 때 콜백으로 전달한다.
     */
    void onSigned() {
        Log.d(TAG, "Session onSigned");

        // 채널유저정보 재정렬.
        reloadChannelUserIDJsonString();

        Object[] callbacks;
        synchronized (this) {
            callbacks = sessionCallbacks.toArray();
        }

        for (int idx = callbacks.length - 1; idx >= 0; idx--) {
            ((SessionCallback) callbacks[idx]).onSignedSession();
        }
    }

    /**
     * 세션 상태가 업데이트되었을 때 콜백으로 전달한다.
     * @param actionCode 업데이트 코드
     */
    void onUpdated(int actionCode) {
        Log.d(TAG, "Session onUpdated: " + actionCode);

        // Only codes 3, 4 and 5, which come from the auth-data listener, rebuild the channel JSON;
        // the world codes 1 and 2 leave it as it is.
        if((actionCode == 3) ||
                (actionCode == 4) ||
                (actionCode == 5)) {
            reloadChannelUserIDJsonString();
        }

        Object[] callbacks;
        synchronized (this) {
            callbacks = sessionCallbacks.toArray();
        }

        for (int idx = callbacks.length - 1; idx >= 0; idx--) {
            ((SessionCallback) callbacks[idx]).onUpdatedSession(actionCode);
        }
    }

    /**
     * 인증 서버에 연결된 채널 아이디 정보를 JOSN String 타입으로 반환한다.
     * @return JSON형태의 연결된 채널 아이디 정보 스트링
     */
    public String getConnectedChannelsByAuthServer() {
        // Turns the stored channel map into JSON keyed by channel name. The text "Key" is removed
        // from each key, so "aKey":"x1" becomes "a":"x1"; without a context or stored map the
        // result is "{}".
        JSONObject jsonObject = new JSONObject();

        Context context = ActivityManager.getInstance().getApplicationContext();
        Map<String, String> connectedChannelsByAuthServerMap =
                context != null ? AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(context) : null;

        if (connectedChannelsByAuthServerMap != null) {
            for(String key : connectedChannelsByAuthServerMap.keySet()) {
                String value = connectedChannelsByAuthServerMap.get(key);
                try {
                    // key 이름에서 "Key"를 제거해 channel 이름으로 사용한다.
                    jsonObject.put(key.replace("Key", ""), value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject.toString();
    }

    /**
     * SessionImpl 객체를 반환한다.
     * @return SessionImpl 객체
     */
    public static SessionImpl getInstance() {
        // Returns the instance the holder created; the first call builds it.
        return SessionImplHolder.instance;
    }
}
