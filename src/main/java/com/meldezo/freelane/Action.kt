package com.meldezo.freelane

/** What the detail screen should offer. */
enum class Action { INSTALL, UPDATE, OPEN, TOO_OLD }
