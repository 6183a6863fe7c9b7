package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/** A plugin that hears the activity's lifecycle and the session's events. */
public interface IRequest extends ApplicationCallback, SessionCallback {
}
