package com.velneria.speech

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.velneria.speech.engine.GenerationControl

/**
 * Foreground service that holds a generation while the app is hidden; when Android ends it first,
 * the generation it holds is interrupted with a reason the user can read.
 */
class SpeechGenerationService : Service() {
    private var owner: GenerationControl? = null
    private val model: SpeechViewModel get() = (application as SpeechApplication).model

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Speech generation", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_generation)
            .setContentTitle("Creating speech")
            .setContentText("Speech keeps generating while the app is hidden.")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION, notification)
        }
        owner = model.backgroundGenerationOwner()
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        interrupt("Android ended background generation at its time limit. Keep Speech open and try again.")
        stopSelf()
    }

    override fun onDestroy() {
        interrupt("Android stopped background generation. Keep Speech open and try again.")
        super.onDestroy()
    }

    private fun interrupt(reason: String) {
        val current = owner ?: return
        owner = null
        if (model.ownsBackgroundGeneration(current)) model.interruptBackgroundGeneration(current, reason)
    }

    companion object {
        private const val CHANNEL = "generation"
        private const val NOTIFICATION = 1

        fun start(context: Context) {
            context.startForegroundService(Intent(context, SpeechGenerationService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SpeechGenerationService::class.java))
        }
    }
}
