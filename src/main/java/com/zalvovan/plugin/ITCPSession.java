package com.zalvovan.plugin;

/** A plugin that keeps the game's TCP session. */
public interface ITCPSession extends IRequest {
}
