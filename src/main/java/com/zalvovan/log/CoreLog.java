/*
 * Supplies the Core logger's default context: each call to makeDefaultContext reads the current
 * zone, market, session and device values and returns a fresh map, so session changes show up in
 * the next context built. Zone and market are normalised first, then every value is stored under a
 * key produced by LogConst.contextKey.
 */
package com.zalvovan.log;

import com.zalvovan.Configuration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.logger.LogContext;
import com.zalvovan.logger.Logger;
import com.zalvovan.util.Utils;

import java.util.HashMap;

public class CoreLog extends Logger {

	/**
	 * Public and mutable; lookups are exact and case-sensitive, so "GooglePlay" is not translated,
	 * and any market name not listed is logged as given.
	 */
	public static HashMap<String, String> marketMap = new HashMap<String, String>() {
		{
			put("googleplay", "GGL");
			put("kakaomarket", "KKM");
			put("kakaoshop", "KKS");
			put("onestore", "TST");
			put("alipay", "ALP");
			put("weixin", "LTC");
			put("qq", "QQ");
			put("baidu", "BID");
			put("huawei", "LHW");
			put("lenovo", "LLV");
		}
	};

	private CoreLog(final String tag, final LogContext logContext) {
		super(tag, logContext);
	}

	private CoreLog(final LogContext logContext) {
		super(logContext);
	}

	public CoreLog() {
		super(new LogContext("Core", "4.9.2.1"));
	}

	@Override
	public HashMap<String, Object> makeDefaultContext() {
		String zone = Configuration.getZone();

		// Case-insensitive: "DEV" becomes "cp-dev" and "Real" becomes "prod"; any other zone,
		// including null, is passed through unchanged.
		if ("dev".equalsIgnoreCase(zone)) {
			zone = "cp-dev";
		} else if ("real".equalsIgnoreCase(zone)) {
			zone = "prod";
		}

		String market = Configuration.getMarket();

		if (market != null && market.length() > 0) {
			if (marketMap.containsKey(market)) {
				market = marketMap.get(market);
			}
		}

		// Final copies are needed because the anonymous map initializer below captures them.
		final String finalZone = zone;
		final String finalMarket = market;
		return new HashMap<String, Object>() {{
			put(LogConst.contextKey("playerId"), SessionImpl.getInstance().getPlayerID());
			put(LogConst.contextKey("worldId"), SessionImpl.getInstance().getWorld());
			put(LogConst.contextKey("region"), SessionImpl.getInstance().getRegion());
			put(LogConst.contextKey("zone"), finalZone);
			put(LogConst.contextKey("market"), finalMarket);
			put(LogConst.contextKey("language"), ConfigurationImpl.getInstance().getLanguage());
			put(LogConst.contextKey("joinedCountryCode"), SessionImpl.getInstance().getJoinedCountryCode());
			put(LogConst.contextKey("countryCode"), SessionImpl.getInstance().getCountryCode());
			put(LogConst.contextKey("gameCode"), ConfigurationImpl.getInstance().getGameCode());
			put(LogConst.contextKey("udid"), Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()));
		}};
	}
}
