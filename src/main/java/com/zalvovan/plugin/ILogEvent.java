package com.zalvovan.plugin;

import java.util.Map;

/** A plugin that hears every log the SDK sends. */
public interface ILogEvent {
    void onLog(int logId, int logDetailId, Map<String, Object> logData);
}
