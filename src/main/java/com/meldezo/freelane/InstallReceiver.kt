package com.meldezo.freelane

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// The system tells us how an install went. When Android wants the user to
// confirm, we get a confirm intent: if the app is visible we open it straight
// away, otherwise (or if that fails) we post a notification for it.
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // A missing package becomes "", and the display name then falls back to it.
        val pkg = i.getStringExtra("pkg") ?: ""
        val name = i.getStringExtra("name") ?: pkg
        when (val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> Installer.finished(ctx, pkg, null)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From Android 13 the typed overload is used; older versions only have the untyped
                // one.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_INTENT)
                if (confirm == null) return            // nothing to confirm
                // Needed because this starts an activity from a receiver context, not from an
                // activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (MainActivity.visible) {
                    // If the start throws, the user still gets the prompt through the
                    // notification.
                    runCatching { ctx.startActivity(confirm) }
                        .onFailure { Notes.confirm(ctx, name, confirm) }
                } else {
                    Notes.confirm(ctx, name, confirm)
                }
            }
            else -> {
                // A user cancelling (aborted) reports no error, so nothing is shown for it; any
                // other failure gets the system message or a generic one.
                val msg = if (status == PackageInstaller.STATUS_FAILURE_ABORTED) null
                else i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { "$name: $it" }
                    ?: "$name couldn't be installed."
                Installer.finished(ctx, pkg, msg)
            }
        }
    }
}
