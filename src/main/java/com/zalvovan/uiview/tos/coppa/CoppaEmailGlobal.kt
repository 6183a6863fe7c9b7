package com.zalvovan.uiview.tos.coppa

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

/** The COPPA parental e-mail page's Global. */
object CoppaEmailGlobal : Contents.Global() {
    override val contentsCode: Int = 0
    override val contentsName: String = "coppa"
    /**
     * Stored in the terms-of-service file, under the "coppa." key prefix.
     */
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")
}
