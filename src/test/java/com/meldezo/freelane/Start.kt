package com.meldezo.freelane

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// The start command, not a test (surefire leaves it out unless -Dtest=Start names it): puts the
// stand-in repository's two files (stubs/repo, or the folder -Drepo names) where Catalog.load keeps
// its cached copy, starts MainActivity under Robolectric and prints the Apps tab, a line a row.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val repo = File(System.getProperty("repo")?.takeIf { it.isNotBlank() } ?: "stubs/repo")
        val cache = RuntimeEnvironment.getApplication().cacheDir
        File(repo, "index-v1.json").copyTo(File(cache, "catalog.json"), true)
        File(repo, "extras.json").takeIf { it.exists() }?.copyTo(File(cache, "extras.json"), true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        println()
        rows(activity.findViewById(android.R.id.content)!!).forEach(::println)
        println()
    }
}
