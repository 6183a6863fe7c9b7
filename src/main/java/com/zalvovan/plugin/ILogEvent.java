package com.zalvovan.plugin;

import java.util.Map;

/** A plugin that hears the game logs the SDK sends (LogImpl.sendGameLog); platform logs are not handed on. */
public interface ILogEvent {
    /**
     * The ids identify the game log; logData carries its fields.
     */
    void onLog(int logId, int logDetailId, Map<String, Object> logData);
}
