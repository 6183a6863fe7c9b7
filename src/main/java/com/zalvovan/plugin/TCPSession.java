/*
 * Static pass-through that sends packets and reads the session state via the TCPSessionManager
 * singleton.
 */
package com.zalvovan.plugin;

import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;

public class TCPSession {
	public static boolean send(BasePacket packet) {
		return TCPSessionManager.getInstance().send(packet);
	}

	public static int getSessionState() {
		return TCPSessionManager.getInstance().getSessionState();
	}
}
