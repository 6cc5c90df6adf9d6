package com.meldezo.freelane

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// The rules Catalog's comments state, on small hand-made indexes.
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val h1 = "A".repeat(64)
    private val h2 = "b".repeat(64)

    private fun index(apps: String, packages: String) = """{"apps": [$apps], "packages": {$packages}}"""

    @Test
    fun indexKeepsTheNewestSha256VersionOfEachApp() {
        val got = Catalog.parse(index(
            """{"packageName": "a", "name": "First"}, {"packageName": "md5", "name": "Md5"},
               {"packageName": "nover", "name": "No versions"}, {"packageName": "a", "name": "Again"}""",
            """"a": [{"apkName": "a0.apk", "hash": "$h1"},
                     {"versionCode": 3, "versionName": "3", "apkName": "a3.apk", "hash": "$h1"},
                     {"versionCode": 3, "versionName": "3 again", "apkName": "a3b.apk", "hash": "$h2"}],
               "md5": [{"versionCode": 9, "apkName": "m.apk", "hash": "abc", "hashType": "md5"}]"""), null)
        assertEquals(1, got.size)
        with(got[0]) {
            assertEquals(listOf("Again", 3L, "3", "https://repo.example/fdroid/repo/a3.apk", "a".repeat(64), 21),
                listOf(name, versionCode, versionName, apk, sha256, minSdk))
        }
    }

    @Test
    fun localizedTextFillsWhatTheAppLeavesBlank() {
        val got = Catalog.parse(index(
            """{"packageName": "us", "summary": "Own", "localized": {"de": {"name": "De"},
                 "en-US": {"name": "Us", "summary": "Loc", "description": " Text \n", "icon": "i.png"}}},
               {"packageName": "de", "localized": {"de": {"name": "Nur De", "icon": "i.png", "phoneScreenshots": ["1.png"]}}},
               {"packageName": "bare"}""",
            listOf("us", "de", "bare").joinToString { """"$it": [{"apkName": "x", "hash": "$h1"}]""" }), null)
        assertEquals(listOf("bare", "Nur De", "Us"), got.map { it.name })
        with(got[2]) {
            assertEquals(listOf("Own", "Text", "https://repo.example/fdroid/repo/us/en-US/i.png"),
                listOf(summary, description, icon))
        }
        assertEquals(null, got[0].icon)
        // Images lie in the folder of the locale the text came from.
        assertEquals(listOf("https://repo.example/fdroid/repo/de/de/i.png", "https://repo.example/fdroid/repo/de/de/phoneScreenshots/1.png"),
            listOf(got[1].icon) + got[1].shots)
    }

    @Test
    fun extrasAddOnlyNewerEntriesWithAFullHash() {
        val idx = index("""{"packageName": "same", "name": "Same"}, {"packageName": "old", "name": "Old"}""",
            """"same": [{"versionCode": 5, "apkName": "s", "hash": "$h1"}],
               "old": [{"versionCode": 5, "apkName": "o", "hash": "$h1"}]""")
        fun extra(pkg: String, code: Int, hash: String = h2) =
            """{"packageName": "$pkg", "name": "$pkg extra", "versionCode": $code, "apk": "http://x/$pkg", "sha256": "$hash"}"""
        val got = Catalog.parse(idx, "[${extra("same", 5)}, ${extra("old", 6)}, ${extra("short", 1, "ab")}, " +
            """${extra("new", 1)}, {"packageName": "noapk", "sha256": "$h2"}, ${extra("late", 1)}]""")
        assertEquals(listOf("new extra", "old extra", "Same"), got.map { it.name })
        assertEquals(listOf("http://x/new", "http://x/old", "https://repo.example/fdroid/repo/s"), got.map { it.apk })
        // Malformed extras leave the index alone.
        assertEquals(listOf("Old", "Same"), Catalog.parse(idx, "{not json").map { it.name })
    }

    @Test
    fun aBrokenCacheReadsAsEmpty() {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        File(cache, "catalog.json").writeText("{broken")
        assertEquals(emptyList<StoreApp>(), Catalog.cached(cache))
    }
}
