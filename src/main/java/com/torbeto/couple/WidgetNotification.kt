package com.torbeto.couple

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Periodic refresh of a widget provider: a repeating alarm that broadcasts the AUTO_UPDATE action,
 * which every provider's onReceive refreshes on, to that provider.
 */
object WidgetNotification {

    fun scheduleWidgetUpdate(context: Context, widgetClass: Class<*>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            autoUpdateIntent(context, widgetClass)
        )
    }

    /**
     * Cancels the alarm that scheduleWidgetUpdate set: the same intent gives the same
     * PendingIntent.
     */
    fun clearWidgetUpdate(context: Context, widgetClass: Class<*>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(autoUpdateIntent(context, widgetClass))
    }

    private fun autoUpdateIntent(context: Context, widgetClass: Class<*>): PendingIntent {
        val intent = Intent(context, widgetClass).setAction("com.torbeto.couple.action.AUTO_UPDATE")
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
