package com.zalvovan.uiview

/** What happened to a terms-of-service screen. */
enum class TermsOfServiceState { OPENED, CLOSED, FAILED }
