/*
 * Builds property maps for platform events (sign-in, channel linking, game start, background and
 * foreground, SDK version, community actions, world changes, latency, deep links) and hands each
 * one to LogImpl's sendPlatformLog. Every call passes a category constant from this class plus an
 * action number that picks the event within that category. Most helpers create a new HashMap and
 * add the game code, while sendLatency and sendFacebookDeepLinkLog forward the caller's map.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class ZalvovanLog {
	public static final String TAG = "ZalvovanLog";
	/**
	 * Category codes go in the first argument of sendPlatformLog, and the action number beside
	 * them selects the event; for example, ACCOUNT with 8 is a channel connect and ACCOUNT with 9
	 * is a disconnect.
	 */
	public static final int ACCOUNT = 1;
	public static final int GAME_START = 3;
    public static final int APP_STATUS = 4; // for background and foreground
    public static final int SDK_VERSION = 6;
    public static final int COMMUNITY = 101;
    // for latency
    public static final int Latency = 201;
    // For FacebookDeepLink
    public static final int FACEBOOK_DEEP_LINK = 7777;

	/**
	 * Reads the game code through ConfigurationImpl's instance, whereas the other helpers call the
	 * static Configuration.getGameCode; ChannelCode is the integer 100 here.
	 */
	public static void signIn(Context context) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("ChannelCode", 100);
		properties.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 2, properties);
	}

	/**
	 * The disconnect helper below sends the same three properties, so only the action number, 8 or
	 * 9, tells the two events apart.
	 */
	public static void connectToChannel(String channelName, String uuid) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("ActionChannelType", channelName);
		properties.put("ActionChannelUserId", uuid);
		properties.put("GameCode", Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 8, properties);
	}
	
	public static void disconnecToChannel(String channelName, String uuid) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("ActionChannelType", channelName);
		properties.put("ActionChannelUserId", uuid);
		properties.put("GameCode", Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 9, properties);
	}
	
	/**
	 * Sends the same GameCode and ChannelCode 100 pair as signIn, but under GAME_START action 1
	 * rather than ACCOUNT action 2.
	 */
	public static void gameStart() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("ChannelCode", 100);
		LogImpl.getInstance().sendPlatformLog(GAME_START, 1, properties);
	}
	
	/**
	 * backGround and foreGround send identical properties and differ only in the APP_STATUS
	 * action, 1 and 2 respectively.
	 */
	public static void backGround() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(APP_STATUS, 1, properties);
	}
	
	public static void foreGround() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(APP_STATUS, 2, properties);
	}
	
	/**
	 * Uses lower-case keys kitName, version and gameCode, unlike the capitalised keys elsewhere,
	 * and takes the game code from the caller instead of Configuration.
	 */
	public static void sendNewVersion(String kitName, String version,
			String gameCode) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("kitName", kitName);
		properties.put("version", version);
		properties.put("gameCode", gameCode);
		LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, properties);
	}

	/**
	 * In this and the other community helpers, ChannelCode holds the channel name string, whereas
	 * signIn and gameStart put the integer 100.
	 */
	public static void getBuddyList(int playBuddyCount, int unplayBuddyCount, String channelName) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("PlayBuddy_CNT", playBuddyCount);
		properties.put("UnplayBuddy_CNT", unplayBuddyCount);
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("ChannelCode", channelName);
		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 1, properties);
	}

	public static void postStory(String channelName) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("ChannelCode", channelName);
		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 3, properties);
	}
	
	/**
	 * The invite count goes under Invite_CNT, sent as COMMUNITY action 6.
	 */
	public static void getInviteList(String channelName, int count) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Invite_CNT", count);
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("ChannelCode", channelName);
		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 6, properties);
	}

	public static void getMyProfile(String channelName) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("ChannelCode", channelName);
		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7, properties);
	}
	
	public static void getInviterList(String channelName) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("ChannelCode", channelName);
		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 8, properties);
	}
	
	public static void deleteInviters(String channelName) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("ChannelCode", channelName);
		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 9, properties);
	}
	
	/**
	 * Removes any Type entry from the caller's own map before sending, so the map passed in is
	 * changed; the caller also chooses the action code within the Latency category.
	 */
	public static void sendLatency(int code, Map<String, Object> logDesc) {
		if (logDesc.containsKey("Type"))
			logDesc.remove("Type");
		LogImpl.getInstance().sendPlatformLog(Latency, code, logDesc);
	}

	/**
	 * Forwards the caller's map as FACEBOOK_DEEP_LINK action 1 without adding a game code.
	 */
	public static void sendFacebookDeepLinkLog(Map<String, Object> log) {
		LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1, log);
	}
	
	/**
	 * Setting and removing a world both use the ACCOUNT category, with actions 20 and 21, and both
	 * carry GameCode and WorldId.
	 */
	public static void sendSetWorldLog(String worldId) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("WorldId", worldId);
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 20, properties);
	}
	
	public static void sendRemoveWorldLog(String worldId) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("GameCode", Configuration.getGameCode());
		properties.put("WorldId", worldId);
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 21, properties);
	}
}
