package com.meldezo.freelane

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

// Downloads a release and commits it to PackageInstaller. Install problems are
// reported to the UI rather than thrown, so one bad APK never stops a batch.
object Installer {
    /**
     * Percent 0..99 while downloading, 100 once the install session starts; removed when the
     * install ends or fails.
     */
    val busy = ConcurrentHashMap<String, Int>()   // pkg -> 0..100 while installing

    /**
     * Null when the package is not installed, because getPackageInfo throws then.
     */
    fun installedVersion(ctx: Context, pkg: String): Long? = runCatching {
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(pkg, 0))
    }.getOrNull()

    // True only if THIS app is recorded as the package's installer (Android 11+
    // via the install source info, older versions via getInstallerPackageName).
    fun installedByUs(ctx: Context, pkg: String): Boolean = runCatching {
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ctx.packageManager.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(pkg)
        installer == ctx.packageName
    }.getOrDefault(false)

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    // Blocking on purpose: call from a background thread. Returns an error, or null.
    fun install(ctx: Context, app: StoreApp): String? {
        // The check and insert happen in one atomic step, so two callers can't both start the same
        // package. A second call returns null, the same value as success.
        if (busy.putIfAbsent(app.pkg, 0) != null) return null   // already in flight
        val dir = File(ctx.cacheDir, "apks").apply { mkdirs() }
        val file = File(dir, "${app.pkg}.apk")
        try {
            val c = (URL(app.apk).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 60_000
            }
            try {
                if (c.responseCode !in 200..299) return fail(app, "Download failed (${c.responseCode})")
                // Uses Content-Length, else the catalog size; if neither is positive, progress
                // sits at 50.
                val total = c.contentLengthLong.takeIf { it > 0 } ?: app.size
                var done = 0L; var shown = -1
                c.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(65536); var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); done += n
                            // 0..99 is the download; 100 is reserved for the
                            // install step that follows.
                            val pct = if (total > 0) ((done * 99) / total).toInt().coerceIn(0, 99) else 50
                            // Notifies only when the percent changes, so there are at most about
                            // 100 callbacks per download.
                            if (pct != shown) { shown = pct; busy[app.pkg] = pct; onChange?.invoke(app.pkg, null) }
                        }
                    }
                }
            } finally { c.disconnect() }

            // Check the download against the catalog's SHA-256 before it
            // reaches PackageInstaller; a mismatch is deleted and not installed.
            if (Catalog.sha256(file) != app.sha256) {
                file.delete()
                return fail(app, "The download didn't match the store's fingerprint, so it wasn't installed. Try again.")
            }

            busy[app.pkg] = 100; onChange?.invoke(app.pkg, null)
            val pi = ctx.packageManager.packageInstaller
            val id = pi.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(app.pkg)
                    setSize(file.length())
                    // From Android 12 a session can ask to skip the user prompt.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                })
            val session = pi.openSession(id)
            session.use {
                // fsync makes sure the written bytes are on disk before commit.
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }; session.fsync(out)
                }
                val pending = Intent(ctx, InstallReceiver::class.java)
                    .setAction("com.meldezo.freelane.INSTALL_STATUS")
                    .putExtra("pkg", app.pkg).putExtra("name", app.name)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The session id is the request code, so FLAG_UPDATE_CURRENT can't overwrite
                // another install's pkg and name extras.
                val sender = PendingIntent.getBroadcast(ctx, id, pending, flags).intentSender
                session.commit(sender)   // returns at once; InstallReceiver reports the result
            }
            // Null here means committed, not installed. The package stays in busy at 100 until
            // InstallReceiver calls finished.
            return null
        } catch (e: Exception) { return fail(app, "Couldn't install: ${e.message ?: "check your connection"}") }
    }

    private fun fail(app: StoreApp, msg: String): String {
        busy.remove(app.pkg); onChange?.invoke(app.pkg, msg); return msg
    }
    fun finished(ctx: Context, pkg: String, error: String?) {
        busy.remove(pkg)
        File(ctx.cacheDir, "apks/$pkg.apk").delete()
        onChange?.invoke(pkg, error)
    }
    /**
     * Written on one thread and read from the download thread.
     */
    @Volatile
    var onChange: ((pkg: String, error: String?) -> Unit)? = null
}
