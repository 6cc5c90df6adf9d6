@file:JvmName("CatalogKt")

package com.meldezo.freelane

fun actionFor(app: StoreApp, installedVersion: Long?, sdk: Int): Action = when {
    // TOO_OLD applies only to apps not yet installed; installed ones still get UPDATE or OPEN.
    sdk < app.minSdk && installedVersion == null -> Action.TOO_OLD
    installedVersion == null -> Action.INSTALL
    installedVersion < app.versionCode -> Action.UPDATE
    else -> Action.OPEN
}

fun sizeLabel(bytes: Long): String = when {
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1e6)
    else -> "${(bytes / 1000).coerceAtLeast(1)} KB"
}
