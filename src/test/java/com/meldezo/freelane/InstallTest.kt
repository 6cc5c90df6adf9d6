package com.meldezo.freelane

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

// The detail dialog, installing or updating from it, the install result, Open.
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val apk = "not really an apk".toByteArray()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/a.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { o -> o.write(apk) } }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/a.apk"
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @After
    fun tearDown() {
        server.stop(0); MainActivity.testApps = null; Installer.busy.clear()
    }

    @Test
    fun detailsOfferWhatTheInstalledVersionAllows() {
        installed("older", 1); installed("current", 2)
        val root = start(listOf(app("new"), app("older"), app("current"), app("old.android", minSdk = 99)))
        val buttons = (0..3).map { tap(root, it) }
        assertEquals(listOf("Install", "Update", "Open", "Needs a newer Android"), buttons.map { it.text })
        assertFalse(buttons[3].isEnabled)
        Installer.busy["new"] = 40
        tap(root, 0).apply { assertEquals("Installing 40%", text); assertFalse(isEnabled) }
        Installer.busy.clear()
        tap(root, 0)
        assertEquals(listOf("Name new", "Author new", "Tools", "Version v2", "1.5 MB", "Summary new", "About new", "Install"),
            texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun installDownloadsChecksAndCommitsThenOpens() {
        val finished = mutableListOf<Boolean>()
        ctx.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += success }
        }, Handler(Looper.getMainLooper()))
        val root = start(listOf(app("a", apk = url, sha256 = sha)))
        shadowOf(ctx).clearNextStartedActivities()   // the notification permission's request
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)   // a static, kept across tests

        tap(root, 0).performClick()   // not yet allowed to install: Android's setting opens
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx).nextStartedActivity.action)

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        dialogButton().performClick()
        settle()
        assertEquals(listOf(true), finished)

        // Android installs it and reports success through the session's PendingIntent.
        installed("a", 2)
        shadowOf(ctx.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("a"),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "a"; name = "a.Main" } })
        result(PackageInstaller.STATUS_SUCCESS)
        dialogButton().apply { assertEquals("Open", text) }.performClick()
        assertEquals("a", shadowOf(ctx).nextStartedActivity.component?.packageName)
    }

    /** Sends an install result as PackageInstaller does, through InstallReceiver's intent-filter. */
    private fun result(status: Int, extras: Intent = Intent()) {
        ctx.sendBroadcast(Intent("com.meldezo.freelane.INSTALL_STATUS").setPackage(ctx.packageName).putExtras(extras)
            .putExtra("pkg", "a").putExtra("name", "A").putExtra(PackageInstaller.EXTRA_STATUS, status))
        settle()
    }

    @Test
    fun installResultsReachTheScreen() {
        val root = start(listOf(app("a")))
        shadowOf(ctx).clearNextStartedActivities()
        Installer.busy["a"] = 100
        File(ctx.cacheDir, "apks").mkdirs(); File(ctx.cacheDir, "apks/a.apk").writeText("apk")
        result(PackageInstaller.STATUS_FAILURE, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "No room"))
        assertEquals("A: No room", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyMap<String, Int>(), Installer.busy)
        assertFalse(File(ctx.cacheDir, "apks/a.apk").exists())
        result(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
        assertEquals("A couldn't be installed.", ShadowToast.getTextOfLatestToast())
        result(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(2, ShadowToast.shownToastCount())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(ctx).nextStartedActivity.apply {
            assertEquals(confirm.action, action); assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, flags)
        }
        started.pause()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(null, shadowOf(ctx).nextStartedActivity)
        assertEquals("Tap to finish installing A", shadowOf(ctx.getSystemService(NotificationManager::class.java))
            .allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        installed("a", 2)
        result(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Open", tap(root, 0).text)
    }

    @Test
    fun aMismatchedDownloadIsDeletedAndReported() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        tap(start(listOf(app("a", apk = url, sha256 = "0".repeat(64)))), 0).performClick()
        settle()
        assertEquals("The download didn't match the store's fingerprint, so it wasn't installed. Try again.",
            ShadowToast.getTextOfLatestToast())
        assertFalse(File(ctx.cacheDir, "apks/a.apk").exists())
        assertEquals("Install", dialogButton().text)
    }
}
