package com.meldezo.freelane

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// Test helpers: make catalog entries and installed packages, start MainActivity, wait for what a
// background thread posts to the UI, and read and tap the screen.

fun app(pkg: String, versionCode: Long = 2, minSdk: Int = 26, apk: String = "http://127.0.0.1/", sha256: String = "") =
    StoreApp(pkg, "Name $pkg", "Summary $pkg", "About $pkg", "Author $pkg", "Tools", null, emptyList(),
        versionCode, "v$versionCode", apk, sha256, 1_500_000, minSdk)

fun installed(pkg: String, version: Long) =
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = pkg; longVersionCode = version; applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

/** The activity that [start] started last. */
lateinit var started: ActivityController<MainActivity>

/** Starts MainActivity (on [apps] as its catalog when given) and returns its content view. */
fun start(apps: List<StoreApp>? = null, tab: String? = null): View {
    MainActivity.testApps = apps
    val intent = android.content.Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab", tab)
    started = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    settle()
    return started.get().findViewById<View>(android.R.id.content)!!
}

/** Taps row [i] of the list on [root] and returns the button of the detail dialog it opens. */
fun tap(root: View, i: Int): Button {
    val list = views(root).filterIsInstance<ListView>().first()
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    return dialogButton()
}

fun dialogButton() = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().single()

/** Waits for the app's background threads (unnamed, so "Thread-N") to end, then runs what they
 *  posted to the UI thread. */
fun settle() {
    Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(20_000) }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The views under [v] that are not hidden, depth first. */
fun views(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList() else
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The non-empty texts under [v]. */
fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

/** Each row of the list on screen as the app draws it, its texts joined by " | ". */
fun rows(root: View): List<String> {
    val list = views(root).filterIsInstance<ListView>().first()
    return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)).joinToString(" | ") }
}
