package com.zalvovan.uiview

import com.zalvovan.base.PlatformDetails
import org.json.JSONObject

/**
 * How a web view looks: bars, dim, buttons, immersive mode, stroke colour and extra user agent.
 * A config holds only what was set on it; a shown web view merges, later winning, the contents'
 * default config, the config set for its class, the config given to show(), the values the
 * platform's constants set (byGMC2*), and last the contents' forced config.
 */
class WebViewConfig {
    enum class ImmersiveMode { NONE, STICKY }

    class ControllerBarConfig(val useBack: Boolean = true, val useForward: Boolean = true, val useRefresh: Boolean = true)

    /** The merged values a web view is shown with. */
    class Value(
        val useTitleBar: Boolean = true,
        val useDim: Boolean = false,
        val useFloatingBackButton: Boolean = false,
        val useControllerBar: Boolean = false,
        val useProgressBar: Boolean = true,
        val useNotShowToday: Boolean = false,
        val immersiveMode: ImmersiveMode = ImmersiveMode.NONE,
        val strokeColor: String? = null,
        val extraUserAgent: String? = null,
        val controllerBarConfig: ControllerBarConfig = ControllerBarConfig()
    )

    /**
     * Only keys that were set are present, so in a merge a missing key lets a lower layer show
     * through.
     */
    private val values = LinkedHashMap<String, Any?>()
    private val gmc2Rules = ArrayList<(WebViewConfig) -> Unit>()

    private fun set(key: String, value: Any?): WebViewConfig = apply { values[key] = value }

    fun useTitleBar(use: Boolean) = set(TITLE_BAR, use)
    /**
     * Null leaves the key unset, so a lower layer's dim stays.
     */
    fun useDim(use: Boolean?) = if (use == null) this else set(DIM, use)
    fun useFloatingBackButton(use: Boolean) = set(FLOATING_BACK, use)
    fun useControllerBar(use: Boolean) = set(CONTROLLER_BAR, use)
    fun useProgressBar(use: Boolean) = set(PROGRESS_BAR, use)
    fun useNotShowToday(use: Boolean) = set(NOT_SHOW_TODAY, use)
    fun useImmersiveSticky(mode: ImmersiveMode) = set(IMMERSIVE, mode)
    /**
     * A null or empty colour leaves any colour set before.
     */
    fun strokeColor(color: String?) = if (color.isNullOrEmpty()) this else set(STROKE_COLOR, color)
    /**
     * Appends to this config's own agent with a space: "A" and then "B" gives "A B". Across
     * layers, a merge replaces the agent rather than joining it.
     */
    fun addUserAgent(userAgent: String) =
        set(USER_AGENT, listOfNotNull(values[USER_AGENT] as String?, userAgent).joinToString(" "))

    /** When the constants hold "true" or "false" under the key, the block sets it on the config. */
    fun byGMC2Boolean(gmc2Key: String, block: (WebViewConfig, Boolean) -> Any?) = apply {
        // Runs at merge time with the constants of that moment; lowercase lets "TRUE" count, and
        // any other value or a missing key leaves the config as it was.
        gmc2Rules.add { config ->
            when (PlatformDetails.get(gmc2Key)?.lowercase()) {
                "true" -> block(config, true)
                "false" -> block(config, false)
            }
        }
    }

    fun byGMC2StrokeColor(gmc2Key: String = "strokeColor") = apply {
        // A missing or empty constant keeps the current colour, through strokeColor's check.
        gmc2Rules.add { config -> config.strokeColor(PlatformDetails.get(gmc2Key)) }
    }

    /** Takes the options a JSON holds under the setters' names (as Unity sends them). */
    fun update(json: JSONObject?): WebViewConfig = apply {
        json ?: return@apply
        for (key in listOf(TITLE_BAR, DIM, FLOATING_BACK, CONTROLLER_BAR, PROGRESS_BAR, NOT_SHOW_TODAY)) {
            // optBoolean gives false for a value it cannot read as a boolean, such as "1".
            if (json.has(key)) set(key, json.optBoolean(key))
        }
        if (json.has(IMMERSIVE)) {
            // A JSON true picks STICKY, and anything else NONE.
            useImmersiveSticky(if (json.optBoolean(IMMERSIVE)) ImmersiveMode.STICKY else ImmersiveMode.NONE)
        }
        // Absent gives null, which strokeColor ignores.
        strokeColor(json.optString(STROKE_COLOR, null))
        json.optString(USER_AGENT, null)?.let { addUserAgent(it) }
    }

    companion object {
        private const val TITLE_BAR = "useTitleBar"
        private const val DIM = "useDim"
        private const val FLOATING_BACK = "useFloatingBackButton"
        private const val CONTROLLER_BAR = "useControllerBar"
        private const val PROGRESS_BAR = "useProgressBar"
        private const val NOT_SHOW_TODAY = "useNotShowToday"
        private const val IMMERSIVE = "useImmersiveSticky"
        private const val STROKE_COLOR = "strokeColor"
        private const val USER_AGENT = "userAgent"

        /** Merges the configs in order, later winning, with the GMC2 rules of all applied over them. */
        internal fun merge(default: WebViewConfig?, vararg configs: WebViewConfig?, forced: WebViewConfig?): Value {
            val merged = WebViewConfig()
            // Plain values first: each later layer overwrites earlier ones key by key.
            listOf(default, *configs).forEach { it?.let { merged.values.putAll(it.values) } }
            // Every layer's GMC2 rules run after all plain values, so the constants override
            // show()'s config. The forced config's own rules are never run.
            listOf(default, *configs).forEach { config -> config?.gmc2Rules?.forEach { it(merged) } }
            // The forced values go last, overriding even the constants.
            forced?.let { merged.values.putAll(it.values) }
            val v = merged.values
            // Keys that are still unset get the same defaults as Value's.
            return Value(
                useTitleBar = v[TITLE_BAR] as Boolean? ?: true,
                useDim = v[DIM] as Boolean? ?: false,
                useFloatingBackButton = v[FLOATING_BACK] as Boolean? ?: false,
                useControllerBar = v[CONTROLLER_BAR] as Boolean? ?: false,
                useProgressBar = v[PROGRESS_BAR] as Boolean? ?: true,
                useNotShowToday = v[NOT_SHOW_TODAY] as Boolean? ?: false,
                immersiveMode = v[IMMERSIVE] as ImmersiveMode? ?: ImmersiveMode.NONE,
                strokeColor = v[STROKE_COLOR] as String?,
                extraUserAgent = v[USER_AGENT] as String?
            )
        }
    }
}
