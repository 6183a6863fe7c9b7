package com.zalvovan.uiview.internal.util

import java.util.concurrent.CountDownLatch

/** Hands one value to the thread waiting in WebViewUtil.toSync; resume and submit are one thing. */
class Continuation<T> {
    private val latch = CountDownLatch(1)

    @Volatile
    var value: T? = null
        private set

    fun resume(value: T) {
        // The value is set before countDown, so await never returns before the value is written.
        this.value = value
        latch.countDown()
    }

    fun submit(value: T) = resume(value)

    /**
     * Blocks until the first resume; a later resume replaces the value, but the latch stays open.
     */
    internal fun await(): T? {
        latch.await()
        return value
    }
}
