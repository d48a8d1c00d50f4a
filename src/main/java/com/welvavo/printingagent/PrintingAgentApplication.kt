/*
 * Sets up the whole process before any component runs. It picks a Timber logging tree by build
 * type, logs startup and creates the notification channel. It also hands WorkManager its
 * configuration through Configuration.Provider when WorkManager asks for it.
 */
package com.welvavo.printingagent

import android.app.Application

import androidx.work.Configuration

import com.welvavo.printingagent.service.NotificationHelper

import timber.log.Timber

/**
 * Application class for PrimePOS Printing Agent
 * 
 * Initializes Timber for logging
 * and sets up global configurations.
 */
class PrintingAgentApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        
        // Initialize Timber for logging
        if (BuildConfig.DEBUG) {
            // The tree is planted before the startup message below, so that message is not emitted
            // before any tree exists.
            Timber.plant(Timber.DebugTree())
        } else {
            // In release, plant a crash reporting tree
            Timber.plant(CrashReportingTree())
        }
        
        Timber.d("PrimePOS Printing Agent Application initialized")
        
        // Create notification channel
        NotificationHelper.createNotificationChannel(this)
    }

    /**
     * Configure WorkManager for background job execution
     */
    override fun getWorkManagerConfiguration(): Configuration {
        // WorkManager logs at DEBUG in both debug and release builds, since this level is not
        // gated by BuildConfig.
        return Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.DEBUG)
            .build()
    }

    /**
     * Simple crash reporting tree for production builds
     */
    private class CrashReportingTree : Timber.Tree() {
        override fun log(
            priority: Int,
            tag: String?,
            message: String,
            t: Throwable?
        ) {
            // Only log errors and warnings in production
            if (priority == android.util.Log.ERROR || priority == android.util.Log.WARN) {
                // Only WARN and ERROR messages reach logcat through Log.println with the given
                // tag; DEBUG, INFO and lower priorities are dropped.
                android.util.Log.println(priority, tag, message)
            }
        }
    }
}
