package com.meldezo.freelane

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// The Updates tab, the background update check and the auto-update setting.
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() { MainActivity.testApps = null }

    @Test
    fun updatesTabListsOutdatedAppsAndSetsAuto() {
        installed("older", 1); installed("current", 2)
        val root = start(listOf(app("new"), app("older"), app("current")), tab = "updates")
        assertEquals(listOf("Name older | Summary older"), rows(root))
        val box = views(root).filterIsInstance<CheckBox>().single()
        assertTrue(box.isChecked)
        box.performClick()
        assertFalse(UpdateJob.auto(ctx))
    }

    @Test
    fun startingSchedulesTheCheckOnceAndAsksToNotify() {
        start(); start()
        assertEquals(listOf(7301), ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.id })
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(started.get()).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun updateCheckNotesOutdatedApps() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ctx.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putBoolean("auto", false).apply()
        File(ctx.cacheDir, "catalog.json").writeText("""{"apps": [{"packageName": "a", "name": "A"},
            {"packageName": "b", "name": "B"}, {"packageName": "c", "name": "C"}], "packages": {""" +
            listOf("a", "b", "c").joinToString { """"$it": [{"versionCode": 2, "apkName": "x", "hash": "${"0".repeat(64)}"}]""" } + "}}")
        installed("a", 1); installed("c", 2)
        val notes = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        fun check(): Notification {
            val job = Robolectric.buildService(UpdateJob::class.java).create().get()
            assertTrue(job.onStartJob(JobParameters(null, null, 7301, null, null, null, 0, false, false, false, null, null, null)))
            settle()
            assertTrue(shadowOf(job).isJobFinished)
            return notes.allNotifications.single()
        }
        check().apply {
            assertEquals("Update ready: A", extras.getString(Notification.EXTRA_TITLE))
            assertEquals("updates", shadowOf(contentIntent).savedIntent.getStringExtra("tab"))
        }
        installed("b", 1)
        assertEquals("2 updates ready", check().extras.getString(Notification.EXTRA_TITLE))
    }
}
