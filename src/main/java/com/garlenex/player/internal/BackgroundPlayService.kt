/*
 * Runs as a started service. The first plain start puts it in the foreground with a media-style
 * notification, and later starts that carry one of the notification's action strings go to static
 * callbacks set by the player side. The noisy-audio receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service. The callbacks sit in the
 * companion object, so there is one set per process, and an action that arrives while its callback
 * is null does nothing.
 */
package com.garlenex.player.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import app.player.support.AudioNoisyReceiver

/**
 * Keeps playback going in the background: a foreground service with a media notification whose
 * play/pause and stop actions come back here, and a receiver that pauses when audio becomes noisy.
 */
class BackgroundPlayService : Service() {

    /**
     * onStartCommand compares incoming intents against these action strings. The notification id
     * is fixed, so every foreground start posts the same notification again.
     */
    companion object {
        const val ACTION_PLAY_PAUSE = "com.garlenex.player.action.PLAY_PAUSE"
        const val ACTION_STOP = "com.garlenex.player.action.STOP"
        private const val CHANNEL_ID = "garlenex_playback"
        private const val NOTIFICATION_ID = 1001

        /**
         * Volatile, because these may be set on one thread and read on the one that handles the
         * command.
         */
        @Volatile var onPlayPause: (() -> Unit)? = null
        @Volatile var onStop: (() -> Unit)? = null
        @Volatile var onNoisy: (() -> Unit)? = null
    }

    private val noisyReceiver = AudioNoisyReceiver()

    override fun onCreate() {
        super.onCreate()
        // Registered for the whole life of the service rather than only while playing.
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any action that is not one of the two, including the very first start,
        // goes to the foreground branch.
        when (intent?.action) {
            ACTION_PLAY_PAUSE -> onPlayPause?.invoke()
            // The stop callback runs before stopSelf, so the player side can react before
            // onDestroy unregisters the receiver.
            ACTION_STOP -> {
                onStop?.invoke()
                stopSelf()
            }
            else -> startInForeground()
        }
        // After the process is killed the service is not restarted on its own, so it never enters
        // the foreground without a caller.
        return START_NOT_STICKY
    }

    private fun startInForeground() {
        // Notification channels exist from API 26. Creating the same channel id again on each
        // start still leaves a single channel.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Playing")
            .addAction(Notification.Action.Builder(null, "Play/Pause", actionIntent(ACTION_PLAY_PAUSE)).build())
            .addAction(Notification.Action.Builder(null, "Stop", actionIntent(ACTION_STOP)).build())
            .setStyle(Notification.MediaStyle().setShowActionsInCompactView(0, 1))
            .build()
        // The overload that declares the media-playback foreground type exists from API 29, so
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Each action gets a request code derived from its string, and each one restarts this service
     * with that action set. FLAG_IMMUTABLE stops senders from changing the intent.
     */
    private fun actionIntent(action: String): PendingIntent = PendingIntent.getService(
        this, action.hashCode(), Intent(this, BackgroundPlayService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Undoes the registration made in onCreate before the base class tears down.
     */
    override fun onDestroy() {
        unregisterReceiver(noisyReceiver)
        super.onDestroy()
    }

    /**
     * The service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
