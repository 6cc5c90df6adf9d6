/*
 * Downloads the repository's index-v1.json and a curated extras.json, caches both, and folds them
 * into one sorted list of StoreApp entries. load and cached both end in parse; load refreshes the
 * two cache files while cached only reads them. sha256 produces lowercase hex that can be compared
 * with the lowercase hashes parse stores. actionFor and sizeLabel turn a StoreApp into what the
 * detail screen offers and shows.
 */
package com.meldezo.freelane

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object Catalog {

    /**
     * Base for every relative path in the index: icons, screenshots and apkName are all appended
     * to it.
     */
    private const val REPO = "https://repo.example/fdroid/repo/"
    private const val INDEX = REPO + "index-v1.json"
    private const val EXTRAS = REPO + "extras.json"

    /** One [index-v1.json] + the curated [extras.json] folded into [StoreApp]s.
     *
     *  From the index only the newest version of each app is kept, and only if
     *  its hash type is sha256. From extras.json only entries with a 64-character
     *  sha256 are taken, and only when they are newer than what the index has. */
    fun parse(index: String, extras: String?): List<StoreApp> {
        // Keyed by package, so an extras entry can replace an index entry for the same app.
        val out = LinkedHashMap<String, StoreApp>()
        val root = JSONObject(index)
        val pk = root.optJSONObject("packages") ?: JSONObject()
        val apps = root.optJSONArray("apps") ?: JSONArray()
        for (i in 0 until apps.length()) {
            val a = apps.getJSONObject(i)
            val id = a.getString("packageName")
            // The locale that loc was taken from; its folder holds the icon and screenshots.
            var lang = "en-US"
            val loc = a.optJSONObject("localized")?.let {
                // Prefers en-US; otherwise takes the first locale present and records it in lang
                // so icon and screenshot paths point into that locale's folder.
                it.optJSONObject("en-US") ?: it.optJSONObject(it.keys().asSequence().firstOrNull()?.also { k -> lang = k } ?: "")
            }
            val versions = pk.optJSONArray(id) ?: continue
            var v: JSONObject? = null
            for (j in 0 until versions.length()) {
                val c = versions.getJSONObject(j)
                // Keeps the highest versionCode; on a tie the earlier entry stays, and a missing
                // versionCode counts as 0.
                if (v == null || c.optLong("versionCode") > v.optLong("versionCode")) v = c
            }
            val ver = v ?: continue
            // A version with no hashType is treated as sha256.
            if (ver.optString("hashType", "sha256") != "sha256") continue
            // Each text field is read from the app first and from the chosen locale second; name
            // falls back to the package id when both are blank.
            out[id] = StoreApp(
                pkg = id,
                name = a.optString("name").ifBlank { loc?.optString("name") ?: "" }.ifBlank { id },
                summary = a.optString("summary").ifBlank { loc?.optString("summary") ?: "" },
                description = a.optString("description").ifBlank { loc?.optString("description") ?: "" }.trim(),
                author = a.optString("authorName"),
                category = a.optJSONArray("categories")?.optString(0) ?: "",
                icon = loc?.optString("icon")?.takeIf { it.isNotBlank() }?.let { "$REPO$id/$lang/$it" },
                shots = loc?.optJSONArray("phoneScreenshots")?.let { arr ->
                    (0 until arr.length()).map { "$REPO$id/$lang/phoneScreenshots/${arr.getString(it)}" }
                } ?: emptyList(),
                versionCode = ver.optLong("versionCode"),
                versionName = ver.optString("versionName"),
                apk = REPO + ver.getString("apkName"),
                sha256 = ver.getString("hash").lowercase(),
                size = ver.optLong("size"),
                minSdk = ver.optInt("minSdkVersion", 21),
            )
        }

        // Any malformed extras JSON is swallowed, but entries written before the failing one stay
        // in out.
        if (!extras.isNullOrBlank()) runCatching {
            val e = JSONArray(extras)
            for (i in 0 until e.length()) {
                val a = e.getJSONObject(i)
                val pkg = a.getString("packageName")
                val hash = a.optString("sha256").lowercase()
                // Entries with a missing hash or one that is not 64 characters are skipped.
                if (hash.length != 64) continue
                val cur = out[pkg]
                // Only a strictly newer versionCode replaces the index entry; for example, index
                // 12 against extras 12 keeps the index version.
                if (cur != null && cur.versionCode >= a.optLong("versionCode")) continue
                out[pkg] = StoreApp(
                    pkg = pkg,
                    name = a.optString("name", pkg),
                    summary = a.optString("summary"),
                    description = a.optString("description"),
                    author = a.optString("authorName"),
                    category = a.optString("category"),
                    icon = a.optString("icon").takeIf { it.isNotBlank() },
                    shots = a.optJSONArray("screenshots")?.let { arr ->
                        (0 until arr.length()).map { arr.getString(it) }
                    } ?: emptyList(),
                    versionCode = a.optLong("versionCode"),
                    versionName = a.optString("versionName"),
                    apk = a.getString("apk"),
                    sha256 = hash,
                    size = a.optLong("size"),
                    minSdk = a.optInt("minSdkVersion", 21),
                )
            }
        }.getOrDefault(Unit)

        // Free Lane's own entry last, the rest alphabetical.
        return out.values.sortedWith(
            compareBy({ it.pkg == "com.meldezo.freelane" }, { it.name.lowercase() })
        )
    }

    /**
     * Returns the whole body as text, or throws on a connection error or a non-2xx status.
     */
    fun fetch(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000
            setRequestProperty("Cache-Control", "no-cache")
            useCaches = false
        }
        try {
            check(c.responseCode in 200..299) { "The store answered ${c.responseCode}" }
            return c.inputStream.bufferedReader().readText()
        } finally {
            c.disconnect()
        }
    }

    /** Download both files, cache them, and return the parsed list.
     *  Falls back to the last cached copy when the network is gone. */
    fun load(cacheDir: File): List<StoreApp> {
        val idxFile = File(cacheDir, "catalog.json")
        val exFile = File(cacheDir, "extras.json")
        // If the index cannot be fetched and no cached copy exists, the exception reaches the
        // caller; a missing extras file only yields null.
        val index = runCatching { fetch(INDEX).also { idxFile.writeText(it) } }
            .getOrElse { if (idxFile.exists()) idxFile.readText() else throw it }
        val extras = runCatching { fetch(EXTRAS).also { exFile.writeText(it) } }
            .getOrElse { if (exFile.exists()) exFile.readText() else null }
        return parse(index, extras)
    }

    /**
     * Any failure, including a missing catalog.json, gives an empty list.
     */
    fun cached(cacheDir: File): List<StoreApp> = runCatching {
        val idx = File(cacheDir, "catalog.json").readText()
        val ex = File(cacheDir, "extras.json").takeIf { it.exists() }?.readText()
        parse(idx, ex)
    }.getOrDefault(emptyList())

    /**
     * Reads the file in 64 KiB chunks, so a large APK is never held in memory at once.
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}

/**
 * TOO_OLD applies only to apps that are not installed; for example, with minSdk 26, sdk 24,
 * installed 5 and versionCode 7, the result is UPDATE.
 */
fun actionFor(app: StoreApp, installedVersion: Long?, sdk: Int): Action = when {
    sdk < app.minSdk && installedVersion == null -> Action.TOO_OLD
    installedVersion == null -> Action.INSTALL
    installedVersion < app.versionCode -> Action.UPDATE
    else -> Action.OPEN
}

/**
 * Uses decimal units: 1,500,000 gives "1.5 MB", 999,999 gives "999 KB", and 500 is raised to "1
 * KB".
 */
fun sizeLabel(bytes: Long): String = when {
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1e6)
    else -> "${(bytes / 1000).coerceAtLeast(1)} KB"
}
