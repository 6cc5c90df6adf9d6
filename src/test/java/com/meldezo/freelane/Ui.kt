package com.meldezo.freelane

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

// Test helpers: wait for what a background thread posts to the UI, and read the screen.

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
