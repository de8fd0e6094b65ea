/*
 * Registers the app's three notification channels on Android 8 and later. One plays the system
 * default notification sound with vibration and light. One only vibrates with a short pattern. The
 * third is low importance, with no sound and no vibration. The ID constants are the channel names
 * that notifications must use. IxleLinPlugin.load calls creer.
 */
package com.ixlelin.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings

/**
 * Trois canaux de notification : son, vibration seule, silencieux.
 */
object Canaux {

    const val SON = "ixlelin_son"
    const val VIBRATION = "ixlelin_vibration"
    const val SILENCIEUX = "ixlelin_silencieux"

    @JvmStatic
    fun creer(ctx: Context) {
        // Notification channels exist only from API 26, so on earlier versions the method does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val desc = ctx.getString(R.string.canal_desc)

        // Son : le son de notification par défaut du système, avec vibration
        // et lumière.
        val attrsSon = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        val son = NotificationChannel(SON, ctx.getString(R.string.canal_son), NotificationManager.IMPORTANCE_DEFAULT).apply {
            this.description = desc
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attrsSon)
            enableVibration(true)
            lightColor = Color.parseColor("#D6B062")
            enableLights(true)
        }

        // Vibration seule : motif court, sans son.
        val vibration = NotificationChannel(VIBRATION, ctx.getString(R.string.canal_vibration), NotificationManager.IMPORTANCE_DEFAULT).apply {
            this.description = desc
            // Clearing the sound is required because a channel at IMPORTANCE_DEFAULT otherwise
            // plays the default notification sound.
            setSound(null, null)
            enableVibration(true)
            // Android reads the array as alternating off and on times in milliseconds: start at
            // once, vibrate 250, pause 120, vibrate 250.
            vibrationPattern = longArrayOf(0, 250, 120, 250)
        }

        // Silencieux : visible, sans son ni vibration.
        val silencieux = NotificationChannel(SILENCIEUX, ctx.getString(R.string.canal_silencieux), NotificationManager.IMPORTANCE_LOW).apply {
            this.description = desc
            setSound(null, null)
            enableVibration(false)
        }

        // All three are registered in one call; for an ID that already exists, the system keeps
        // the settings the user has changed.
        nm.createNotificationChannels(listOf(son, vibration, silencieux))
    }
}
