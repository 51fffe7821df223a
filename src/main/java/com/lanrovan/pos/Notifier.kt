/*
 * Posts high-priority new-order notifications that reopen MainActivity when tapped. On Android O
 * and later, init must run before show, because it creates the "orders" channel that show targets.
 * show checks allowed first and returns without posting if permission is missing.
 */
package com.lanrovan.pos

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Notifications for new orders. */
object Notifier {
    private const val CH = "orders"

    fun init(ctx: Context) {
        // Notification channels exist only from API 26; older versions use the builder's priority
        // instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ctx.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel(CH, "New orders", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /**
     * Before API 33 no runtime permission is needed, so this is true; from 33 on,
     * POST_NOTIFICATIONS must be granted.
     */
    fun allowed(ctx: Context): Boolean =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun show(ctx: Context, id: Int, title: String, text: String) {
        if (!allowed(ctx)) return
        // SINGLE_TOP reuses MainActivity if it is already on top; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        val open = PendingIntent.getActivity(ctx, 0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(text)
            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open).build()
        try { NotificationManagerCompat.from(ctx).notify(id, n) }
        catch (e: SecurityException) { } // permission not granted — fail silently
    }
}
