package com.meldezo.freelane

import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress

// MainActivity shows the catalog, or why it has none, and the icons it downloads.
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

    @Test
    fun aDroppedImageDownloadIsFetchedAgain() {
        val png = ByteArray(100) { it.toByte() }
        var drop = true
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/i.png") { x ->
                x.sendResponseHeaders(200, 0)
                if (drop) { drop = false; x.responseBody.apply { write(png, 0, 10); flush() }; throw IOException("dropped") }
                x.responseBody.use { it.write(png) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/i.png"
        try {
            repeat(2) { Img.load(ImageView(RuntimeEnvironment.getApplication()), url); settle() }
            assertArrayEquals(png, File(cache, "img/${url.hashCode()}").readBytes())
        } finally { server.stop(0) }
    }
}
