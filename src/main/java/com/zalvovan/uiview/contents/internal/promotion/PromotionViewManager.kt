package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.ViewManager

/** The promotion's screen: the kit's, with its close button stepping to the next promotion. */
class PromotionViewManager(controller: PromotionController, config: WebViewConfig.Value) : ViewManager(controller, config)
