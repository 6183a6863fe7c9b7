package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Configuration

/**
 * The game's forum, signed in only: the constants' forumUrl with the game code and the board
 * ([Official], [Intro], or a [Guild]'s).
 */
open class Forum private constructor(private vararg val segments: String?) : Contents() {
    override val global: Global
        get() = ForumGlobal

    override fun onLoadUrl(context: Context): URLResult? = pageUrl(this, "forumUrl", Configuration.getGameCode(), *segments)

    class Official : Forum("official")
    class Intro : Forum("intro")
    /**
     * A null or empty guildId leaves the path ending at .../guild, because pageUrl drops it.
     */
    class Guild(guildId: String?) : Forum("guild", guildId)
}
