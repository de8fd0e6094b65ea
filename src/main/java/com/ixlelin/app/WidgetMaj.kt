package com.ixlelin.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

/** Rafraîchissement des widgets posés et ouverture de l'appli depuis un widget. */
object WidgetMaj {

    /** Ouvre MainActivity à la route donnée ; un PendingIntent par route. */
    fun ouvrirApp(ctx: Context, route: String): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .putExtra("ixlelin_route", route)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Extras do not make PendingIntents distinct, so the request code carries the route.
        return PendingIntent.getActivity(ctx, route.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Tous les widgets posés, à partir des données gardées, à l'heure courante. */
    fun toutMettreAJour(ctx: Context) {
        val am = AppWidgetManager.getInstance(ctx) ?: return
        val d = WidgetDonnees.lire(ctx)
        val maintenant = System.currentTimeMillis()
        Nouveaux.toutMettreAJour(ctx, am, d, maintenant)
    }
}
