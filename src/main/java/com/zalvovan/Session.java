/*
 * Public entry point for an Android session service. The static createSession prepares
 * configuration, channels and a core session, after which getInstance hands out a single Session
 * whose methods sign in, manage channel connections, issue and redeem OTPs, expose session values
 * and forward activity lifecycle events. Each of the eight listener-based instance methods follows
 * the same path: log the call, read the current activity from ActivityManager, and either answer
 * at once with a failure result when there is no activity or pass a wrapping listener to
 * SessionImpl or ChannelManager. The wrapper logs the result, passes it to reportResult and posts
 * the caller's listener onto the UI thread of the activity captured at call time. The volatile
 * flag isCreateSession is set only after initialize passes both configuration checks; it gates
 * getInstance and onNewIntent forwarding, so createSession must succeed before any instance method
 * can be reached.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance fields and a private constructor, so the only instance comes from SessionHolder
 * and is handed out by getInstance once isCreateSession is true. Instance methods fetch the core
 * singletons fresh on each call rather than keeping state of their own.
 */
public class Session {

    /**
     * Fully qualified class name, used as the tag for both android.util.Log and the package's own
     * Log helper.
     */
    private static final String TAG = Session.class.getName();

    /**
     * Public and non-final, so a write from any caller changes the value for the whole process;
     * nothing here checks its range.
     */
    public static int OTP_HISTORY_PERIOD = 30;

    /**
     * OTP의 총 자릿수
     */
    public static int OTP_LENGTH = 8;
    /**
     * OTP의 유효기간
     */
    public static int OTP_LIFE_CYCLE = 180;

    /**
     * Public, non-final static flag that starts false; because it is shared and mutable, a change
     * made by any caller is seen process-wide.
     */
    public static boolean USE_CHANNEL_CONNECTION_MODIFIED = false;

    /**
     * Kinds of choice a ChannelConnectOption can carry. Each constant pairs a numeric value with
     * an option name; for the three constants shown the name string matches the constant name, so
     * getName and the built-in name() return the same text.
     */
    public enum ChannelConnectOptionType {
    	Cancel(0, "Cancel"),
        LoadChannelConnection(2, "LoadChannelConnection"),
        CreateChannelConnection(3, "CreateChannelConnection");

        /**
         * Assigned only by the constructor and never reassigned, so each constant's value and name
         * pair stays fixed.
         */
        private int _value;
        private String _optionName;

        ChannelConnectOptionType(int value, String optionName) {
            _value = value;
            _optionName = optionName;
        }

        public int getValue() {
            return _value;
        }

        public String getName() {
            return _optionName;
        }

    }

    /**
     * Immutable carrier for one way to finish a channel connection: all fields are private and
     * there are no setters. It reaches the app through ConnectToChannelListener and is handed back
     * to selectChannelConnectOption.
     */
    public static class ChannelConnectOption {
        private ChannelConnectOptionType type;
        private String playerID;
        private String channelName;
        private String channelID;
        private String region;

        /**
         * Stores the five values unchecked; any of them may be null except type, which toString
         * dereferences.
         */
        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID, String region) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
            this.region = region;
        }

        @Override
        public String toString() {
            // Calls type.getName(), so an option with a null type throws when turned into a
            // string; selectChannelConnectOption builds such a string whenever it gets a non-null
            // option.
            return "ChannelConnectOption{" +
                    "Type=" + type.getName() +
                    ", PlayerID=" + playerID +
                    ", Channel=" + channelName +
                    ", ChannelID=" + channelID +
                    ", Region=" + region +
                    '}';
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getChannelID() {
            return channelID;
        }

        public String getRegion() {
            return region;
        }
    }

    //=======================================
    // OTP
    //=======================================
    public static class OTPAuthenticationHistory {
        /**
         * Mutable record of one OTP authentication: game code, player and creation date, all kept
         * as the strings they arrive as; the date is not parsed or validated here.
         */
        private String gameCode;
        private String playerID;
        private String creationDate;

        /**
         * Stores the three strings as given, null included; the setters below can change them
         * afterwards.
         */
        public OTPAuthenticationHistory(String gameCode, String playerID, String creationDate) {
            this.gameCode = gameCode;
            this.playerID = playerID;
            this.creationDate = creationDate;
        }

        public String getGameCode() {
            return gameCode;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public void setGameCode(String gameCode) {
            this.gameCode = gameCode;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        @Override
        public String toString()
        {
            return "OTPAuthenticationHistory{" +
                    "GameCode=" + gameCode +
                    ", PlayerID=" + playerID +
                    ", CreationDate=" + creationDate +
                    "}";
        }
    }

    /**
     * Holder for an OTP's details as delivered by requestOTPInfo; its no-argument form is the
     * value sent when no activity is set.
     */
    public static class OTPInfo {
        private String OTP;
        private String playerID;
        private String region;
        /**
         * The getter and setter hand over this list reference itself, so a caller that edits the
         * returned list changes this object's contents too.
         */
        private List<OTPAuthenticationHistory> OTPAuthenticationHistoryList;

        /**
         * Starts every field as an empty value rather than null, so a listener on requestOTPInfo's
         * failure path can call string and list methods without null checks.
         */
        public OTPInfo() {
            this.OTP = new String();
            this.playerID = new String();
            this.region = new String();
            this.OTPAuthenticationHistoryList = new ArrayList<>();
        }

        /**
         * Stores the given values as is, including null; unlike the no-argument form it does not
         * replace missing values with empty ones.
         */
        public OTPInfo(String OTP, String playerID, String region, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
            this.OTP = OTP;
            this.playerID = playerID;
            this.region = region;
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        public String getOTP() {
            return OTP;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getRegion() {
            return region;
        }

        public List<OTPAuthenticationHistory> getOTPAuthenticationHistoryList() {
            return OTPAuthenticationHistoryList;
        }

        public void setOTP(String OTP) {
            this.OTP = OTP;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setOTPAuthenticationHistoryList(List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        @Override
        public String toString() {
            return "OTPInfo{" +
                    "OTP=" + OTP +
                    ", PlayerID=" + playerID +
                    ", Region=" + region +
                    ", OTPAuthenticationHistoryList=" + OTPAuthenticationHistoryList +
                    '}';
        }
    }

    /**
     * Carries the OTP input restriction state: a count of failures and a retry time string. The
     * fields are package-private, so other classes in com.zalvovan can read and write them without
     * the accessors.
     */
    public static class RestrictOTPInput {
        int failCount;
        String retryDateTime;

        /**
         * Zero failures and an empty retry time form the default that requestOTPInfo and
         * copyPlayerIDWithOTP send when no activity is set.
         */
        public RestrictOTPInput() {
            failCount = 0;
            retryDateTime = new String();
        }

        /**
         * Stores values as given; failCount is not range-checked, so a negative count passes
         * through unchanged.
         */
        public RestrictOTPInput(int failCount, String retryDateTime) {
            this.failCount = failCount;
            this.retryDateTime = retryDateTime;
        }

        public int getFailCount() {
            return failCount;
        }

        public void setFailCount(int failCount) {
            this.failCount = failCount;
        }

        public String getRetryDateTime() {
            return retryDateTime;
        }

        public void setRetryDateTime(String retryDateTime) {
            this.retryDateTime = retryDateTime;
        }

        @Override
        public String toString() {
            return "RestrictOTPInput{" +
                    "FailCount=" + failCount +
                    ", RetryDateTime=" + retryDateTime +
                    '}';
        }
    }

    /**
     * Class initialization creates the instance once, on first access to the field; getInstance
     * only makes that access after isCreateSession is true.
     */
    private static class SessionHolder {
        static final Session instance = new Session();
    }


    /**
     * createSession wraps this listener so every outcome is logged before the app sees it, and the
     * wrapper skips the call when no listener was given.
     */
    public interface CreateSessionListener {
        /**
         * You can check the result using {@link Result#isSuccess()}
         *
         * @param result Contains result information.
         */
        void onComplete(Result result);
    }

    /**
     * Called on the UI thread after a core sign-in, or directly on the calling thread when no
     * activity is set.
     */
    public interface SignInListener {
        /**
         * You can check the result using {@link Result#isSuccess()} <br />
         * Check the result with {@link Result#getDetailCode()}.
         *
         * @param result Contains result information.
         */
        void onSignIn(Result result);
    }

    /**
     * Registered through setChannelSignInListener and then called for each channel sign-in result
     * the wrapper receives; the channel name is null in the no-activity failure.
     */
    public interface ChannelSignInListener {
        /**
         * You can check the result using {@link Result#isSuccess()}
         *
         * @param result      Contains result information.
         * @param channelName Name of the signed-in channel.
         */
        void onChannelSignIn(Result result, String channelName);
    }

    /**
     * On the no-activity failure connectToChannel passes an empty option list, not null.
     */
    public interface ConnectToChannelListener {
        /**
         * @param result                    Contains result information.
         * @param channelConnectOptionList Options that can be passed to
         *                                 {@link Session#selectChannelConnectOption(ChannelConnectOption, SelectChannelConnectOptionListener)}.
         */
        void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList);
    }

    /**
     * Reports the outcome of running a chosen connect option; posted to the UI thread unless the
     * call failed for lack of an activity.
     */
    public interface SelectChannelConnectOptionListener {
        /**
         * @param result Contains result information.
         */
        public void onSelect(Result result);
    }

    /**
     * Called once per disconnectFromChannel request, on the UI thread or, when no activity is set,
     * directly on the caller's thread.
     */
    public interface DisconnectFromChannelListener {
        /**
         * @param result Contains result information
         */
        public void onDisconnect(Result result);
    }

    /**
     * Receives a newly issued OTP and the authentication history; on the no-activity failure the
     * OTP is an empty string and the list an empty ArrayList.
     */
    public interface IssueOTPListener {
        public void onIssue(Result result, String OTP, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList);
    }

    /**
     * Receives the lookup result for an OTP together with the input restriction state; both
     * objects are default-constructed when no activity is set.
     */
    public interface RequestOTPInfoListener {
        public void onReceived(Result result, OTPInfo otpInfo, RestrictOTPInput restrictOTPInput);
    }

    /**
     * Receives the result of copying a player ID by OTP plus the restriction state, which is a
     * default RestrictOTPInput when no activity is set.
     */
    public interface CopyPlayerIDWithOTPListener {
        public void onCopy(Result result, RestrictOTPInput restrictOTPInput);
    }

  	/**
  	 * Set to true only at the end of a successful initialize and never set back to false in this
  	 * class; volatile so a write on one thread is seen by getInstance and createSession on others.
  	 */
  	private static volatile boolean isCreateSession = false;
    
    /**
     * Starts or resumes session creation and reports through listener. The branch taken depends on
     * isCreateSession and on SessionImpl's status; only the settled or early-failing paths call
     * back from inside this method.
     */
    public static void createSession(final Activity activity, final CreateSessionListener listener) {
		String parameters = "Parameters" + "\n" +
				"activity : " + activity + "\n" +
				"listener : " + listener;
		Log.APICalled("void Session.createSession()", parameters);
		android.util.Log.d(TAG, parameters);

        // Every branch below reports through this wrapper, so each outcome is logged to logcat and
        // to the API log before the caller's listener runs.
        CreateSessionListener getGMC2Listener = new Session.CreateSessionListener() {
            @Override
            public void onComplete(Result result) {
                // Failures go to logcat at error level so they stand out; the API log entry below
                // is written in both cases.
                if(result.isSuccess()) {
                    android.util.Log.d(TAG, result.toString());
                } else {
                    android.util.Log.e(TAG, result.toString());
                }

				Log.APICallback("void Session.createSession()", result.toString());

				// A null listener is allowed; the outcome is then only logged.
				if(listener != null) {
                    listener.onComplete(result);
                }
            }
        };



        // Status is read once and compared against INITIALIZING. Example: with isCreateSession
        // true and a status ordered after INITIALIZING, a second call answers success at once and
        // initialize does not run again.
        SessionStatus sessionStatus = SessionImpl.getInstance().getStatus();
        // 이미 생성되었고 | 이미 initialize가 끝났을 경우
        if(isCreateSession && sessionStatus.compare(SessionStatus.INITIALIZING) > 0) {

            // Code 0 with a Success message is the same shape initialize returns on success.
            Result result = new Result(0, "Success");

            android.util.Log.w(TAG, "Already created");

            getGMC2Listener.onComplete(result);

        } else if(isCreateSession && sessionStatus == SessionStatus.INITIALIZING) {
            // A second call while the first is still initializing gets a failure result instead of
            // starting a parallel initialize.
            Result result = new Result(196614, -100103, "Already API called : createSession");
            getGMC2Listener.onComplete(result);

        } else if(isCreateSession && sessionStatus == SessionStatus.NONE) {
            // The session was created but the status is NONE, so only the constants request is
            // repeated with the wrapper; activity, plugin and configuration setup are not redone.
            android.util.Log.d(TAG, "Retry to get zalvovanS constants.");
            SessionImpl.getInstance().requestGmc2(getGMC2Listener);
            return;

        } else {
            // Covers the first call and any status not matched above. A failed initialize returns
            // before SessionImpl is involved, so the wrapper is called here; on success the
            // wrapper has already gone to SessionImpl.initialize and is not called from this
            // method.
            Result result = initialize(activity, getGMC2Listener);

            if(!result.isSuccess()) {
                getGMC2Listener.onComplete(result);
            }
        }
    }

	/**
	 * Prepares the session without a listener.
	 * Prefer {@link Session#createSession(Activity, CreateSessionListener)}.
	 * 
	 * @param activity
	 * @return false if something is wrong, otherwise true;
	 */
	public static boolean createSession(Activity activity) {
            // Returns true as soon as isCreateSession is set, without looking at SessionImpl's
            // status, so true says only that initialize once passed its checks.
            String parameters = "Parameters" + "\n" +
                            "activity : " + activity;
            Log.APICalled("boolean Session.createSession()", parameters);
            android.util.Log.d(TAG, parameters);

            if(isCreateSession) {
                android.util.Log.w(TAG, "Already created");
                android.util.Log.d(TAG, "return true");
                Log.APIReturn("boolean Session.createSession()", "return true");

                return true;
            }

        // No listener is passed, so the outcome of SessionImpl's asynchronous initialization is
        // not reported to this caller.
        Result result = initialize(activity, null);

        if(result.isSuccess()) {
                Log.d(TAG, "return true");
                Log.APIReturn("boolean Session.createSession()", "return true");
                return true;
            }
        else {
                android.util.Log.e(TAG, result.getMessage());
                Log.APIReturn("boolean Session.createSession()", result.getMessage() + " return false");
                return false;
        }
    }

	/**
	 * Runs the synchronous setup shared by both createSession forms and returns its Result; the
	 * listener is only handed on to SessionImpl.initialize. Steps run in a fixed order: register
	 * the activity, load plugins, load and adjust configuration, check configuration, check
	 * channels, then set the flag and start SessionImpl.
	 */
	private static Result initialize(Activity activity, CreateSessionListener listener)
        {
            // A null activity fails at once with nothing changed, so isCreateSession stays false
            // and a later call can retry.
            if(activity == null) {
                return new Result(196610, -100003, "Activity is null. init fail");
            }

            // The listener-based instance methods later read this activity back from
            // ActivityManager for their null check and for runOnUiThread.
            ActivityManager manager = ActivityManager.getInstance();
            manager.setActivity(activity);

            com.zalvovan.core.ClassLoader loader = com.zalvovan.core.ClassLoader.getInstance();
            loader.loadPlugin(activity);

            // Configuration is loaded from XML, then adjusted for logging, default language and
            // dynamic settings, and printed, all before checkConfiguration judges it.
            ConfigurationImpl configuration = ConfigurationImpl.getInstance();
            configuration.initWithXml();
            // Don't save log in the real zone
            configuration.disableUseLogIfRealZone();

            configuration.setDefaultLanguage();
            configuration.checkDynamicConfiguration();
            configuration.print();

            ChannelManager channelManager = ChannelManager.getInstance();
            channelManager.print();


            // On either failed check the activity registered above is cleared again, so async
            // methods do not find an activity from a failed setup, and isCreateSession stays false
            // so createSession can be retried from scratch.
            if(configuration.checkConfiguration() == false) {
                manager.setActivity(null);

                return new Result(196610, -100101,
								"Configuration setting is fail. Check nmconfiguration.xml");

            }

            // Checked after the general configuration, so a configuration failure is reported with
            // its own code even when the channel setup is also wrong.
            if(channelManager.checkConfiguration() == false) {
            	manager.setActivity(null);

                return new Result(196610, -100102,
							   "Channel Configuration setting is fail");
            }

            //Must be latest
            isCreateSession = true;
            // Receives the createSession wrapper, or null from the boolean form, and may call it
            // once its own work completes.
            SessionImpl.getInstance().initialize(listener);

            return new Result(0, "Success");
    }

	/**
	 * Private so the only instance is the one SessionHolder creates.
	 */
	private Session() {}

    /**
     * This method returns an instance of Session.<br />
     * Success condition : {@link Session#createSession(Activity, CreateSessionListener)}
     * must be called before.
     * 
     * @return. If you call this method before the ready of session, this method must return null.
     */
    public static Session getInstance()
    {
        // Gates on the flag alone: before a successful createSession this logs an error and
        // returns null, so callers must check the result before calling instance methods.
        if(isCreateSession)
        {
            return SessionHolder.instance;
        }
        else
        {
            Log.e(TAG, "Session has not been created yet. call API. boolean createSession(Activity activity)");
            return null;
        }
    }

    /**
     * Signs in through SessionImpl.signIn, passing false as its second argument and a wrapper that
     * logs, reports and posts the result to the UI thread.
     */
    public void signIn(final SignInListener listener) {
        String parameters = "Parameters" + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.signIn()", parameters);
        Log.d(TAG, parameters);
        // Read once and captured by the wrapper, so the result is posted to this activity even if
        // setActivity replaces it before the callback arrives.
        final Activity activity = ActivityManager.getInstance().getActivity();

        // Without an activity there is no UI thread to post to, so the failure result is delivered
        // directly on the calling thread; each listener-based method below repeats this check.
        if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610, -101003, "Activity is null");

			String info = result.toString();
            Log.d(TAG, "signIn_callback" + " " + info);

            Log.APICallback("void Session.signIn()", info);

            // reportResult runs whether or not a listener was given, so failures are reported even
            // when the caller passed null.
            reportResult("signIn", result);
            if (listener != null) {
                listener.onSignIn(result);
            }

            return;
        }



        SessionImpl.getInstance().signIn(new SignInListener() {

            @Override
            public void onSignIn(final Result result) {
                String info = result.toString();
                Log.d(TAG, "signIn_callback" + " " + info);

                Log.APICallback("void Session.signIn()", info);

                reportResult("signIn", result);
                if (listener != null) {
                    // runOnUiThread runs the listener at once if this callback already arrives on
                    // the UI thread, and otherwise queues it on the activity's main thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onSignIn(result);
                        }
                    });
                }
            }
        }, false);
    }

    /**
     * Every result is delivered from
     * {@link ChannelSignInListener#onChannelSignIn(Result, String)}.
     * 
     * @param listener Listen to the result.
     */
    public void setChannelSignInListener(final ChannelSignInListener listener) {
        // Registers a long-lived wrapper with ChannelManager instead of making a one-time request,
        // so the activity captured here is used for every later callback the wrapper receives.
        String parameters = "Parameters" + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.setChannelSignInListener()", parameters);
        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();

        // On a missing activity nothing is registered with ChannelManager; the listener gets one
        // failure result with a null channel name.
        if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610, -116003, "Activity is null");

			String info = result.toString() + "\n" + "channel : " + null;
            Log.d(TAG, "setChannelSignInListener_callback" + " " + info);

            Log.APICallback("void Session.setChannelSignInListener()", info);

            reportResult("setChannelSignInListener", result);
            if (listener != null) {
                listener.onChannelSignIn(result, null);
            }

            return;
        }

        ChannelSignInListener channelListener = new ChannelSignInListener() {

            @Override
            public void onChannelSignIn(final Result result, final String channelName) {
                String info = result.toString() + "\n" + "channel : " + channelName;
                Log.d(TAG, "setChannelSignInListener_callback" + " " + info);

                Log.APICallback("void Session.setChannelSignInListener()", info);

                reportResult("setChannelSignInListener", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onChannelSignIn(result, channelName);
                        }
                    });
                }
            }
        };

        // ChannelManager keeps the wrapper, so even a null listener still gets logging and
        // reporting of channel sign-ins.
        ChannelManager.getInstance().setChannelSignInListener(channelListener);
    }

    /**
     * Returns the connected channel names known to the auth server.
     * It executes {@link SessionImpl#getConnectedChannelsByAuthServer()}
     * 
     * @return Connected channel names.
     */
    public String getConnectedChannelsByAuthServer() {
        // Synchronous pass-through to SessionImpl with call and return logging; unlike the
        // listener-based methods it does not check for an activity.
        Log.APICalled("String Session.getConnectedChannelsByAuthServer()", null);
        String connectedChannelsByAuthServer = SessionImpl.getInstance().getConnectedChannelsByAuthServer();

        String info = "connectedChannelsByAuthServer : " + connectedChannelsByAuthServer;

        Log.d(TAG, info);

        Log.APIReturn("String Session.getConnectedChannelsByAuthServer()", info);

        return connectedChannelsByAuthServer;
    }

    /**
     * This method tries to connect to the channel server. The result and any
     * connect options are delivered to the listener on the UI thread.
     * 
     * @param channelName Channel name.
     * @param listener Listen to the result.
     */
    public void connectToChannel(final String channelName, final ConnectToChannelListener listener) {
        // Starts a connection through ChannelManager; channelName is captured by the wrapper so
        // its log line names the channel before the result and option list.
        String parameters = "Parameters" + "\n" +
                "channel : " + channelName + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.connectToChannel()", parameters);
        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610, -102003, "Activity is null");

			// An empty list rather than null, so listener code can iterate the options on the
			// failure path too.
			ArrayList<ChannelConnectOption> optionList = new ArrayList<ChannelConnectOption>();

			String info = result.toString() + "\n" + "channel : " + channelName;
            Log.d(TAG, "connectToChannel_callback" + " " + info);

            Log.APICallback("void Session.connectToChannel()", info);

            reportResult("connectToChannel", result);
            if (listener != null) {
                listener.onConnect(result, optionList);
            }

            return;
        }

        ConnectToChannelListener channelListener = new ConnectToChannelListener() {

            @Override
            public void onConnect(final Result result, final List<ChannelConnectOption> channelConnectOptionList) {
                String info = channelName + "\n" + result.toString() + "\n" + "channelConnectOptionList : " + channelConnectOptionList;
                Log.d(TAG, "connectToChannel_callback" + " " + info);

                Log.APICallback("void Session.connectToChannel()", info);

                reportResult("connectToChannel", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onConnect(result, channelConnectOptionList);
                        }
                    });
                }
            }
        };

        // channelName is passed on as given; a null or empty name is not checked here.
        ChannelManager.getInstance().connectToChannel(channelName, channelListener);
    }

    /**
     * Executes the chosen {@link ChannelConnectOption}. A null option is passed
     * on with a null channel name.
     * 
     * @param option One of the options delivered by {@link ConnectToChannelListener}.
     * @param listener Listen to the result.
     */
    public void selectChannelConnectOption(ChannelConnectOption option,
            final SelectChannelConnectOptionListener listener) {
        // A non-null option is logged through its toString, which requires a non-null type.
        String parameters = "Parameters" + "\n" +
                "option : " + option + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.selectChannelConnectOption()", parameters);
        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610, -103003, "Activity is null");

			String info = result.toString();
            Log.d(TAG, "selectChannelConnectOption_callback" + " " + info);

            Log.APICallback("void Session.selectChannelConnectOption()", info);

            reportResult("selectChannelConnectOption", result);
            if (listener != null) {
                listener.onSelect(result);
            }

            return;
        }

        SelectChannelConnectOptionListener channelListener = new SelectChannelConnectOptionListener() {

            @Override
            public void onSelect(final Result result) {
                String info = result.toString();
                Log.d(TAG, "selectChannelConnectOption_callback" + " " + info);

                Log.APICallback("void Session.selectChannelConnectOption()", info);

                reportResult("selectChannelConnectOption", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onSelect(result);
                        }
                    });
                }
            }
        };

        // Reads the option's private channelName field directly, which the nested class allows; a
        // null option sends a null name together with the null option to ChannelManager.
        String channelName = null;
        if (option != null) {
            channelName = option.channelName;
        }
        ChannelManager.getInstance().selectChannelConnectOption(channelName, option, channelListener);
    }

    /**
     * Disconnects from the given channel.
     * 
     * @param channelName Channel name.
     * @param listener Listen to the result.
     */
    public void disconnectFromChannel(final String channelName, final DisconnectFromChannelListener listener) {
        // Disconnects through ChannelManager; channelName is captured by the wrapper so each
        // callback log names the channel it was for.
        String parameters = "Parameters" + "\n" +
                "channel : " + channelName + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.disconnectFromChannel()", parameters);
        Log.d(TAG, parameters);
        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610, -104003, "Activity is null");

			String info = result.toString();
            Log.d(TAG, "disconnectFromChannel_callback" + " " + channelName + ", " + info);

            Log.APICallback("void Session.disconnectFromChannel()", info);

            reportResult("disconnectFromChannel", result);
            if (listener != null) {
                listener.onDisconnect(result);
            }

            return;
        }

        DisconnectFromChannelListener channelListener = new DisconnectFromChannelListener() {

            @Override
            public void onDisconnect(final Result result) {
                String info = channelName + ", " + result.toString();
                Log.d(TAG, "disconnectFromChannel_callback" + " " + info);

                Log.APICallback("void Session.disconnectFromChannel()", info);

                reportResult("disconnectFromChannel", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onDisconnect(result);
                        }
                    });
                }
            }
        };

        ChannelManager.getInstance().disconnectFromChannel(channelName, channelListener);
    }

    /**
     * Requests a new OTP from SessionImpl; the wrapper logs the OTP and history before posting
     * them to the UI thread.
     */
    public void issueOTP(final IssueOTPListener listener) {
        String parameters = "Parameters" + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.issueOTP()", parameters);
        Log.d(TAG, parameters);

        final SessionImpl sessionImpl = SessionImpl.getInstance();

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610, -106003, "Activity is null");

			String info = result.toString();
            Log.d(TAG, "issueOTP_callback" + " " + info);

            Log.APICallback("void Session.issueOTP()", info);

            reportResult("issueOTP", result);
            if (listener != null) {
                // On this path the OTP and history are never null: an empty string and an empty
                // list are sent.
                listener.onIssue(result, new String(), new ArrayList<OTPAuthenticationHistory>());
            }

            return;
        }

        sessionImpl.issueOTP(new IssueOTPListener() {
            @Override
            public void onIssue(final Result result, final String OTP, final List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
                String info = result.toString() + " OTP : " + OTP + ", OTPAuthenticationHistoryList : " + OTPAuthenticationHistoryList;
                Log.d(TAG, "issueOTP_callback" + " " + info);

                Log.APICallback("void Session.issueOTP()", info);

                reportResult("issueOTP", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onIssue(result, OTP, OTPAuthenticationHistoryList);
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the given OTP through SessionImpl; the OTP string is passed on unchanged, with no
     * check for null or empty here.
     */
    public void requestOTPInfo(String OTP, final RequestOTPInfoListener listener) {
        String parameters = "Parameters" + "\n" +
                "OTP : " + OTP + ", " +
                "listener : " + listener;
        Log.APICalled("void Session.requestOTPInfo()", parameters);

        Log.d(TAG, parameters);

        final SessionImpl sessionImpl = SessionImpl.getInstance();

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -107003, "Activity is null");

            String info = result.toString();
            Log.d(TAG, "requestOTP_callback" + " " + info);

            Log.APICallback("void Session.requestOTPInfo()", info);

            reportResult("requestOTPInfo", result);
            if (listener != null) {
                // Default OTPInfo and RestrictOTPInput give empty strings, an empty list and a
                // zero failCount instead of nulls.
                listener.onReceived(result, new OTPInfo(), new RestrictOTPInput());
            }

            return;
        }

        sessionImpl.requestOTPInfo(OTP, new RequestOTPInfoListener() {

            @Override
            public void onReceived(final Result result, final OTPInfo otpInfo, final RestrictOTPInput restrictOTPInput) {
                String info = result.toString() + " OTPInfo : " + otpInfo + " RestrictOTPInput : " + restrictOTPInput;
                Log.d(TAG, "requestOTPInfo_callback" + " " + info);

                Log.APICallback("void Session.requestOTPInfo()", info);

                reportResult("requestOTPInfo", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onReceived(result, otpInfo, restrictOTPInput);
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies a player ID by OTP through SessionImpl and delivers the restriction state with the
     * result, using the same activity check and UI-thread posting as the other OTP methods.
     */
    public void copyPlayerIDWithOTP(final String OTP, final CopyPlayerIDWithOTPListener listener) {
        String parameters = "Parameters" + "\n" +
                "OTP : " + OTP + ", " +
                "listener : " + listener;
        Log.APICalled("void Session.copyPlayerIDWithOTP()", parameters);

        Log.d(TAG, parameters);

        final SessionImpl sessionImpl = SessionImpl.getInstance();

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -108003, "Activity is null");

            String info = result.toString();
            Log.d(TAG, "copyPlayerIDWithOTP_callback" + " " + info);

            Log.APICallback("void Session.copyPlayerIDWithOTP()", info);

            reportResult("copyPlayerIDWithOTP", result);
            if (listener != null) {
                // A default RestrictOTPInput, with failCount 0 and an empty retry time, is sent on
                // this path.
                listener.onCopy(result, new RestrictOTPInput());
            }

            return;
        }

        sessionImpl.copyPlayerIDWithOTP(OTP, new CopyPlayerIDWithOTPListener() {

            @Override
            public void onCopy(final Result result, final RestrictOTPInput restrictOTPInput) {
                String info = result.toString() + " RestrictOTPInput : " + restrictOTPInput;
                Log.d(TAG, "copyPlayerIDWithOTP_callback" + " " + result);

                Log.APICallback("void Session.copyPlayerIDWithOTP()", info);

                reportResult("copyPlayerIDWithOTP", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onCopy(result, restrictOTPInput);
                        }
                    });
                }
            }
        });
    }

    /**
     * Get player id
     * 
     * @return player id
     */
    public String getPlayerID() {
        // Returns whatever player ID SessionImpl holds at this moment; no sign-in check is made
        // here.
        Log.APICalled("String session.getPlayerID()", null);
        String playerID = SessionImpl.getInstance().getPlayerID();

        String info = "playerID : " + playerID;
        Log.d(TAG, info);

        Log.APIReturn("String session.getPlayerID()", info);

        return playerID;
    }

    /**
     * Get game token
     * 
     * @return game token
     */
    public String getGameToken() {
        // Same pass-through as getPlayerID; the token also goes to the debug and API logs.
        Log.APICalled("String Session.getGameToken()", null);
        String gameToken = SessionImpl.getInstance().getGameToken();

        String info = "gameToken : " + gameToken;
        Log.d(TAG, info);

        Log.APIReturn("String Session.getGameToken()", info);

        return gameToken;
    }

    /**
     * Get cipher data
     * 
     * @param cipherType You can choose cipher type from {@link CipherType}.
     * @return cipher data
     */
    public Cipher getCipherData(CipherType cipherType) {
        // Forwards the cipher type to SessionImpl unchanged and returns its Cipher, logging the
        // type and the Cipher's string form.
        String parameters = "Parameters" + "\n" +
                "cipherType : " + cipherType;
        Log.APICalled("Cipher Session.getCipherData()", parameters);

        Log.d(TAG, parameters);
        Cipher cipher = SessionImpl.getInstance().getCipherData(cipherType);

        String info = "cipher : " + cipher;

        Log.d(TAG, info);

        Log.APIReturn("Cipher Session.getCipherData()", info);



        return cipher;
    }

    /**
     * Get the id of the user in the given channel.
     * 
     * @param channelName Channel name.
     * @return channel id
     */
    public String getChannelID(String channelName) {
        // Answered by ChannelManager rather than SessionImpl, looked up by channel name.
        String parameters = "Parameters" + "\n" +
                "channel : " + channelName;
        Log.APICalled("String Session.getChannelID()", parameters);
        Log.d(TAG, parameters);

        String channelID = ChannelManager.getInstance().getChannelID(channelName);

        String info = "channelID : " + channelID;

        Log.d(TAG, info);
        Log.APIReturn("String Session.getChannelID()", info);

        return channelID;
    }

    /**
     * Get service country code
     * 
     * @return country code
     */
    public String getCountryCode() {
        // Pass-through to SessionImpl with call and return logging, like the other getters here.
        Log.APICalled("String Session.getCountryCode()", null);
        String countryCode = SessionImpl.getInstance().getCountryCode();

        String info = "countryCode : " + countryCode;

        Log.d(TAG, info);

        Log.APIReturn("String Session.getCountryCode()", info);

        return countryCode;
    }

    /**
     * Get join country code of joined game service
     * 
     * @return country code
     */
    public String getJoinedCountryCode() {
        // A separate SessionImpl value from getCountryCode, fetched and logged the same way.
        Log.APICalled("String Session.getJoinedCountryCode()", null);
        String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();

        String info = "JoinedCountryCode : " + joinedCountryCode;

        Log.d(TAG, info);

        Log.APIReturn("String Session.getJoinedCountryCode()", info);

        return joinedCountryCode;

    }

    /**
     * Returns SessionImpl.getClientIP under this name; no lookup happens in this class.
     */
    public String getIPAddress() {
        Log.APICalled("String Session.getIPAddress()", null);

        String ipAddress = SessionImpl.getInstance().getClientIP();

        String info = "IP address : " + ipAddress;

        Log.d(TAG, info);

        Log.APIReturn("String Session.getIPAddress()", info);

        return ipAddress;
    }

    /**
     * Get region
     * 
     * @return region
     */
    public String getRegion() {
        // Pass-through to SessionImpl with call and return logging.
        Log.APICalled("String Session.getRegion()", null);
        String region = SessionImpl.getInstance().getRegion();

        String info = "region : " + region;

        Log.d(TAG, info);

        Log.APIReturn("String Session.getRegion()", info);

        return region;
    }

    /**
     * Passes the world ID to SessionImpl as is; getWorld and removeWorld go to the same
     * SessionImpl singleton.
     */
    public void setWorld(String worldID) {
        String parameters = "Parameters" + "\n" +
                "worldID : " + worldID;
        Log.APICalled("void Session.setWorld()", parameters);
        Log.d(TAG, parameters);

        SessionImpl.getInstance().setWorld(worldID);
    }

    public String getWorld() {
        Log.APICalled("String Session.getWorld()", null);
        String world = SessionImpl.getInstance().getWorld();

        String info = "world : " + world;
        Log.d(TAG, info);

        Log.APIReturn("String Session.getWorld()", info);

        return world;
    }

    public void removeWorld() {
        Log.APICalled("void Session.removeWorld()", null);

        SessionImpl.getInstance().removeWorld();
    }

    /**
     * Delegates only to SessionImpl.resetSession; isCreateSession and the registered activity are
     * not touched here, so getInstance keeps returning this instance afterwards.
     */
    public void resetSession() {
        Log.APICalled("void Session.resetSession()", null);

        SessionImpl.getInstance().resetSession();
    }

    /**
     * Replaces the activity that the listener-based methods check and post to; calls already in
     * flight keep the activity they captured.
     */
    public void setActivity(Activity activity) {
        String parameters = "Parameters" + "\n" +
                "activity : " + activity;
        Log.APICalled("void Session.setActivity()", parameters);
        Log.d(TAG, parameters);

        ActivityManager manager = ActivityManager.getInstance();
        manager.setActivity(activity);
    }

    /**
     * Static, so it works before createSession; it only re-broadcasts the activity's launch intent
     * and logs, without touching the session.
     */
    public static void onCreated(Activity activity) {
        // Stays null when activity is null, so the API log then records no parameters.
        String parameters = null;

        if(activity != null)
        {
            Intent intent = activity.getIntent();
            passIntentByBroadcast(activity, intent);

            parameters = "Parameters" + "\n" +
                    "newConfig : " + intent;
        }
        Log.APICalled("void Session.onCreated()", parameters);
    }

    /**
     * Re-broadcasts the intent even before a session exists, but forwards it to ActivityManager
     * only once isCreateSession is true.
     */
    public static void onNewIntent(Context context, Intent intent) {
        Log.APICalled("void Session.onNewIntent()", "Parameters" + "\n" +
                "newConfig : " + intent);

        passIntentByBroadcast(context, intent);

        if(isCreateSession) {
            ActivityManager manager = ActivityManager.getInstance();
            manager.onNewIntent(intent);
        }
    }

    /**
     * The lifecycle forwarders do not check isCreateSession themselves, but as instance methods
     * they can only be reached after getInstance has returned non-null.
     */
    public void onResume() {
        Log.APICalled("void Session.onResume()", null);
        ActivityManager manager = ActivityManager.getInstance();
        manager.onResume();
    }

    public void onPause() {
        Log.APICalled("void Session.onPause()", null);
        ActivityManager manager = ActivityManager.getInstance();
        manager.onPause();
    }

    public void onStop() {
        Log.APICalled("void Session.onStop()", null);
        ActivityManager manager = ActivityManager.getInstance();
        manager.onStop();
    }

    public void onDestroy() {
        Log.APICalled("void Session.onDestroy()", null);
        ActivityManager manager = ActivityManager.getInstance();
        manager.onDestroy();
    }

    /**
     * Forwards the new configuration unchanged to ActivityManager after logging it.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Log.APICalled("void Session.onConfigurationChanged()", "Parameters" + "\n" +
                "newConfig : " + newConfig);
        ActivityManager manager = ActivityManager.getInstance();
        manager.onConfigurationChanged(newConfig);
    }

    // call by request system permission callback 'public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)'
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Appends array entries with no separators; for example permissions A and B with grants 0
        // and -1 give "permissions : AB, grantResults : 0-1". A null array leaves its label empty.
        StringBuilder builder = new StringBuilder();
        builder.append("Parameters" + "\n");

        builder.append("requestCode : ").append(requestCode).append(", ");

        builder.append("permissions : ");

        if(permissions != null) {
            for (String s : permissions) {
                builder.append(s);
            }
        }
        builder.append(", ");

        builder.append("grantResults : ");

        if(grantResults != null) {
            for (int i : grantResults) {
                builder.append(i);
            }
        }

        String parameters = builder.toString();

        Log.APICalled("void Session.onRequestPermissionsResult()", parameters);

        Log.d(TAG, parameters);
        // The arrays are forwarded unchanged, null included.
        ActivityManager manager = ActivityManager.getInstance();
        manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Forwarded to ActivityManager after logging; a null data intent is logged as null and passed
     * on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String parameters = "Parameters" + "\n" +
                "requestCode : " + requestCode + "\n" +
                "resultCode : " + resultCode + "\n" +
                "data : " + data;
        Log.APICalled("void Session.onActivityResult()", parameters);
        Log.d(TAG, parameters);
        ActivityManager manager = ActivityManager.getInstance();
        manager.onActivityResult(requestCode, resultCode, data);
    }

    // Reports failed API results to the crash reporter, if it is present
    private static void reportResult(String api, Result result) {
        // An empty API name, a null result, a success or one of the two detail codes below ends
        // the method early. Example: a connectToChannel failure with detail -102003 passes every
        // check and is reported; one with -102101 stops here.
        if(TextUtils.isEmpty(api)) {
            return;
        }

        if(result == null) {
            return;
        }

        if(result.isSuccess() == true) { //success
            return;
        }

        if(result.getDetailCode() == -102102
                || result.getDetailCode() == -102101) {// not reported
            return;
        }

        // The reporter class is found by name at run time, so this file builds without it; if the
        // class or method is missing or the call throws, the exception is caught and dropped and
        // the caller carries on.
        try {
            Class klass = Class.forName("net.zalvovan.crash.CrashReporter");
            Method m = klass.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            // Static call with a null target, passing API name, result domain, detail code and
            // message in the parameter order of the lookup above.
            m.invoke(null, api, result.getDomain(), result.getDetailCode(), result.getMessage());
        } catch (Exception e) {
        }
    }

    // Re-broadcasts the intent's action and extras, tagged with the calling method's name
    private static void passIntentByBroadcast(Context context, Intent intent) {
        // Only intents with a context, an action and extras are re-broadcast; any missing piece
        // returns without a broadcast.
        if(context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if(action == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if(bundle == null) {
            return;
        }

        // The new Intent copies only the action and extras; the original's data, categories, flags
        // and component are not carried over.
        Intent nIntent = new Intent();
        nIntent.setAction(action);
        // setPackage limits delivery to receivers in this app's own package.
        nIntent.setPackage(context.getPackageName());
        nIntent.putExtras(bundle);

        // Takes the method name at index 3 of the current thread's stack trace as the sender name;
        // with fewer than four frames it stays unknown.
        StackTraceElement[] array = Thread.currentThread().getStackTrace();
        String callerName = "unknown";
        if(array.length >= 4) {
            callerName = array[3].getMethodName();
        }

        nIntent.putExtra("broadcastSenderName", callerName);

        // Sent through the application context rather than the given context, which may be an
        // activity.
        context.getApplicationContext().sendBroadcast(nIntent);
    }

}
