/*
 * Posts notifications on a single "updates" channel through one shared post helper, for install
 * confirmations and for a summary of ready updates. Confirmation notes use the app name's hash as
 * their id, so a repeat for the same app replaces the earlier one; the update summary always uses
 * id 1, so each new summary replaces the last.
 */
package com.meldezo.freelane

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

// Two kinds of notification: "Update ready" for pending updates, and a
// confirmation note when Android asks the user to approve an install.
object Notes {
    /**
     * Creating a channel whose id already exists does not duplicate it, so this runs before every
     * post.
     */
    private fun channel(ctx: Context) =
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT))

    private fun post(ctx: Context, id: Int, title: String, text: String, tap: PendingIntent) {
        // On Android 13 and later, without the permission the note is silently dropped, not
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) return
        channel(ctx)
        // A failure inside notify is swallowed here, so callers such as InstallReceiver never see
        // it.
        runCatching {
            NotificationManagerCompat.from(ctx).notify(id,
                NotificationCompat.Builder(ctx, "updates")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(title).setContentText(text)
                    .setContentIntent(tap).setAutoCancel(true).build())
        }
    }

    // Android asked for the user's approval; tapping opens its prompt.
    fun confirm(ctx: Context, name: String, confirm: Intent) =
        post(ctx, name.hashCode(), "Tap to finish installing $name",
            "Android asks you to confirm this once.",
            PendingIntent.getActivity(ctx, name.hashCode(), confirm,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

    // "Update ready": tapping opens the Updates tab.
    fun updates(ctx: Context, names: List<String>) {
        // For example, ["A"] gives "Update ready: A", while ["A", "B"] gives "2 updates ready"
        // with the text "A, B".
        val title = if (names.size == 1) "Update ready: ${names[0]}" else "${names.size} updates ready"
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
        // extras.
        post(ctx, 1, title, names.joinToString(", "),
            PendingIntent.getActivity(ctx, 1,
                Intent(ctx, MainActivity::class.java).putExtra("tab", "updates"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }
}
