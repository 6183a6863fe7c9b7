package com.zalvovan.uiview.internal.template

import android.app.Activity

/** What a screen's WebViewClient and hooks get of the controller that shows it. */
abstract class BaseWebViewController(val activity: Activity)
