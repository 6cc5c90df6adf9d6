/*
 * Describes one catalog entry: package id, display text, category, icon and screenshots, version,
 * APK with its SHA-256, size and minimum SDK.
 */
package com.meldezo.freelane

data class StoreApp(
    val pkg: String,
    val name: String,
    val summary: String,
    val description: String,
    val author: String,
    val category: String,
    val icon: String?,
    val shots: List<String>,
    val versionCode: Long,
    val versionName: String,
    val apk: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int,
)
