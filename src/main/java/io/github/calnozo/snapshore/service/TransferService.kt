/*
 * A foreground service of type dataSync that starts the server through Hub and tells Hub when it
 * is destroyed or times out. The first start of an instance posts the ready notification under id
 * 1 and sets foreground. If the system refuses, the server is started on the application context
 * instead and the service stops itself.
 */
package io.github.calnozo.snapshore.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import io.github.calnozo.snapshore.Hub

/**
 * Keeps the process, and so the server, alive while the app is not on screen. Hub stops it once
 * nothing has used the server for a while.
 */
class TransferService : Service() {

    /**
     * Not bindable; it is only started and stopped through the companion.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // Set once startForeground has gone through for this instance.
    private var foreground = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every open of the app starts the service again. Once it is in the foreground, posting
        // the ready notification again would hide what Hub last posted, and Hub re-posts only
        // when that changes, so later starts leave it alone.
        if (!foreground) {
            // Counts carried over from an earlier service instance, so they are not shown as 0.
            val ready = Notifications.transfer(this, null, Hub.state.sentFiles, Hub.state.sentBytes)
            try {
                // Id 1 is the one Hub re-posts as transfers progress.
                if (Build.VERSION.SDK_INT >= 29) {
                    // API 29 and up take the service type; older releases use the two-argument
                    // form.
                    startForeground(1, ready, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(1, ready)
                }
                foreground = true
            } catch (_: IllegalStateException) {
                // The system refused the foreground start (from the background, or after a
                // dataSync time-out on API 35). The server still starts for the screen, without
                // the service: the application context does not count as the service running.
                Hub.start(applicationContext)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Reached on every start command, including repeats while already in the foreground.
        Hub.start(this)
        // Not sticky: a restart after the process died would bring the server back unasked;
        // the app starts the service again when it is opened.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Hub hears of every destruction: a stop from Hub, a stopSelf after a refusal, or a stop
        // after a time-out.
        Hub.serviceStopped()
        super.onDestroy()
    }

    /** API 35 ends a dataSync service after six hours a day: give the server up with it. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Hub gives the server up first, then the service stops as the system expects after a
        // time-out.
        Hub.serviceTimedOut()
        stopSelf()
    }

    companion object {
        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground soon.
            // onStartCommand does so, or stops itself when refused.
            context.startForegroundService(Intent(context, TransferService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TransferService::class.java))
        }
    }
}
