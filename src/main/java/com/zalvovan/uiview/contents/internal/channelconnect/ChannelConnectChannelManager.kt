package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.storage.ChannelDataManager

/** The player's channels as the channel-connect page sees them. */
object ChannelConnectChannelManager {
    /** The channels (their id key less "Key") connected through the page in this run. */
    val connectedChannelsByChannelConnect: MutableCollection<String> = LinkedHashSet()

    private fun connectedChannelCodes(): List<String> {
        // With no application context, no channel counts as connected.
        val context = ActivityManager.getInstance().applicationContext ?: return emptyList()
        val channelManager = ChannelManager.getInstance()
        // A channel counts only when it has a stored connected id and getChannel knows it. Its
        // code is what gets listed.
        return channelManager.channelKeys
            .filter { !ChannelDataManager.getConnectedChannelID(context, it).isNullOrEmpty() }
            .mapNotNull { channelManager.getChannel(it)?.getCode() }
    }

    val isConnectedAnyChannel: Boolean
        get() = connectedChannelCodes().isNotEmpty()

    /** The connected channels' codes, comma-joined. */
    val connectedChannels: String
        get() = connectedChannelCodes().joinToString(",")
}
