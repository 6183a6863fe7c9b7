package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.base.PlatformDetails

/** The channel-connect page's settings, from the platform's constants. */
object ChannelConnectConfig {
    /**
     * A missing constant gives an empty string, never null.
     */
    fun getChannelConnectDomain(): String = PlatformDetails.get("channel_connect_domain").orEmpty()

    fun getChannelConnectUrl(): String = PlatformDetails.get("channel_connect_url").orEmpty()

    /**
     * Only the text "true", in any case, turns this on. A missing constant means off.
     */
    val isDefaultLocationEnabled: Boolean
        get() = PlatformDetails.get("channel_connect_default_location").equals("true", true)

    val isGuestLocationEnabled: Boolean
        get() = PlatformDetails.get("channel_connect_guest_location").equals("true", true)

    /** How many times the default location may show the page to a player (3 unless the constants say). */
    fun getMaxDefaultLocationCount(): Int = PlatformDetails.get("channel_connect_default_max_count")?.toIntOrNull() ?: 3

    /** The game names no character to the SDK, so the reward status is asked for the player alone. */
    fun getCharacterId(): String? = null
}
