/*
 * Checks daily, on any network, whether apps in the cached catalog have newer version codes than
 * installed. schedule registers the job, and each run installs some updates directly and posts one
 * notification naming the rest.
 */
package com.meldezo.freelane

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build

class UpdateJob : JobService() {

    override fun onStartJob(p: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the check runs on a worker thread; returning true
        // keeps the job open until jobFinished.
        Thread {
            try {
                val catalog = Catalog.load(cacheDir)
                val outdated = catalog.filter { app ->
                    val have = Installer.installedVersion(this, app.pkg)
                    // Apps that are not installed (null version) are skipped; only strictly lower
                    // installed versions count.
                    have != null && have < app.versionCode
                }
                // Direct installs need the auto preference and Android 12 or later, and cover only
                // packages this app installed, never itself.
                val silent = if (auto(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    outdated.filter { Installer.installedByUs(this, it.pkg) && it.pkg != packageName }
                } else emptyList()
                silent.forEach { Installer.install(this, it) }
                // Every outdated app not installed directly is reported instead.
                val noted = outdated - silent.toSet()
                if (noted.isNotEmpty()) Notes.updates(this, noted.map { it.name })
            } catch (e: Throwable) {
                // Update check is best-effort; failures are ignored.
            }
            jobFinished(p, false)
        }.start()
        return true
    }

    override fun onStopJob(p: JobParameters) = true

    companion object {
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            // A pending job with this id makes repeat calls do nothing.
            if (js.getPendingJob(7301) != null) return
            js.schedule(
                JobInfo.Builder(7301, ComponentName(ctx, UpdateJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(false)
                    .setPeriodic(24 * 60 * 60 * 1000L)
                    .build()
            )
        }

        fun auto(ctx: Context) =
            ctx.getSharedPreferences("store", Context.MODE_PRIVATE).getBoolean("auto", true)
    }
}
