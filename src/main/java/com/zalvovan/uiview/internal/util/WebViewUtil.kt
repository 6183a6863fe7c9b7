package com.zalvovan.uiview.internal.util

import android.content.Context
import com.zalvovan.core.ConfigurationImpl
import java.util.Locale

object WebViewUtil {
    /** A context whose resources speak the SDK's language (Configuration.setLanguage). */
    fun getLocaleContext(context: Context): Context {
        val language = ConfigurationImpl.getInstance().language
        // With no language set, the context keeps its own locale.
        if (language.isNullOrEmpty()) return context
        // "pt-br" and "pt_BR" both give Locale("pt", "BR"); any third part is dropped.
        val parts = language.split("-", "_")
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(if (parts.size > 1) Locale(parts[0], parts[1].uppercase()) else Locale(parts[0]))
        return context.createConfigurationContext(config)
    }

    /** Runs the block, which calls back on another thread, and waits for the value it hands back. */
    fun <T> toSync(block: (Continuation<T>) -> Unit): T? {
        val continuation = Continuation<T>()
        block(continuation)
        // Blocks the caller until resume. If the block never resumes, this never returns, and it
        // must not run on the thread the callback arrives on.
        return continuation.await()
    }

    /** A url with a scheme: "example.com" becomes "https://example.com". */
    fun normalizeUrl(url: String): String = if (url.contains("://")) url else "https://$url"
}
