package com.meldezo.freelane

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// Job 1: MainActivity shows the catalog, or why it has none.
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val cache = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun showsTheCachedCatalogInOrder() {
        File("stubs/repo/index-v1.json").copyTo(File(cache, "catalog.json"))
        File("stubs/repo/extras.json").copyTo(File(cache, "extras.json"))
        Installer.busy["org.example.notes"] = 40
        try {
            assertEquals(listOf(
                "abacus | A calculator with history",
                "Drizzle | Forecasts without tracking, now with radar",
                "Pocket Notes | Plain notes that stay on the phone | Installing 40%",
                "Tea Timer | Steeping times for every tea",
                "Free Lane | This store",
            ), rows(start()))
        } finally { Installer.busy.clear() }
    }

    @Test
    fun showsTheErrorWithNeitherNetworkNorCache() {
        val error = runCatching { Catalog.load(cache) }.exceptionOrNull()!!.message!!
        assertEquals(listOf("Apps", "Updates", error), texts(start()))
    }
}
