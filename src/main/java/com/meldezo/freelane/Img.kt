package com.meldezo.freelane

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Loads icons and screenshots into ImageViews, with a memory cache and a
 *  file cache in the app's cache directory. */
object Img {

    /** Downsamples on decode: big images to about 720 pixels wide, others to
     *  about 192, so an icon does not cost as much memory as a screenshot. */
    fun load(v: ImageView, url: String?, big: Boolean = false) {
        if (url == null) return
        // The tag lets a reused view ignore a bitmap that arrives for an older URL.
        v.tag = url
        mem[url]?.let { v.setImageBitmap(it); return }

        // No downloads while test apps are set.
        if (MainActivity.testApps != null) return

        val dir = File(v.context.cacheDir, "img").apply { mkdirs() }
        val f = File(dir, url.hashCode().toString())
        Thread {
            val bmp = runCatching {
                if (!f.exists()) (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 15_000; readTimeout = 30_000
                    try {
                        // On a non-2xx status no file is written, decoding then yields null and
                        // nothing is shown. The file takes its name only when the download is
                        // whole, so a dropped one is fetched again.
                        if (responseCode in 200..299) File("${f.path}.part").also { p ->
                            inputStream.use { i -> p.outputStream().use { i.copyTo(it) } }
                        }.renameTo(f)
                    } finally {
                        disconnect()
                    }
                }
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.path, opts)
                val target = if (big) 720 else 192
                var sample = 1
                // Example: width 3000 with target 720 gives sample 4, decoding about 750 pixels
                // wide; never below the target.
                while (opts.outWidth / (sample * 2) >= target) sample *= 2
                BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull() ?: return@Thread
            mem.put(url, bmp)
            v.post { if (v.tag == url) v.setImageBitmap(bmp) }
        }.start()
    }

    /**
     * The limit is in bytes (24 MiB) because sizeOf reports each bitmap's byteCount.
     */
    private val mem = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }
}
