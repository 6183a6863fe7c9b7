package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Configuration

/** The game guide, signed in only: the constants' gameGuideUrl with the game code and the page asked for. */
class GameGuide(private val param: String?) : Contents() {
    override val global: Global
        get() = GameGuideGlobal

    /**
     * With no param, the guide's url ends at the game code.
     */
    override fun onLoadUrl(context: Context): URLResult? = pageUrl(this, "gameGuideUrl", Configuration.getGameCode(), param)
}
