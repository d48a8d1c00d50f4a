/*
 * Creates the notification channel the app posts its notifications on.
 */
package com.welvavo.printingagent.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationHelper {
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel("printing_agent", "Printing Agent", NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
